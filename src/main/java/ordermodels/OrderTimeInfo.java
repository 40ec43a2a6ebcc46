package ordermodels;

import java.util.Date;

/** Whether the client changed the draft's order time by hand, and when. */
public class OrderTimeInfo {
    private boolean modified;
    private Date modifiedDate;

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void reset() {
        modified = false;
        modifiedDate = null;
    }
}

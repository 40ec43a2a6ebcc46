package model;

/** A family member as entered in the invite form: the name and phone the owner gives. */
public class FamilyMember {
    private String name = "";
    private String phone = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

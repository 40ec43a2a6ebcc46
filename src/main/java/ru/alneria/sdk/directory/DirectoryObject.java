/*
 * Read-only view of one catalogue object such as an organisation, address or stop. Each public
 * getter calls a matching private native method, so every call fetches the value anew from native
 * code instead of reading a Java field. The only other operation, formattedAddress, builds an
 * address string in the form chosen by a FormattingType.
 */
package ru.alneria.sdk.directory;

import java.util.List;

import ru.alneria.sdk.Duration;
import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.geometry.GeoPointWithElevation;

/**
 * Объект каталога - организация, адрес, остановка и т.п.
 */
public final class DirectoryObject extends NativeObject {
    public DirectoryObject(long pointer) {
        super(pointer);
    }

    /**
     * Private native accessors whose only callers are the public getters below, one getter per
     * accessor.
     */
    private final native Address _address();

    private final native List<Attribute> _attributes();

    private final native List<ContactInfo> _contactInfos();

    private final native List<Attribute> _contextAttributes();

    private final native DirectoryObjectId _id();

    private final native GeoPointWithElevation _markerPosition();

    private final native OpeningHours _openingHours();

    private final native String _subtitle();

    private final native Duration _timeZoneOffset();

    private final native String _title();

    private final native List<ObjectType> _types();

    /**
     * Строка адреса
     * @param formattingType Тип
     * @return Строка адреса
     */
    public final native FormattedAddress formattedAddress(FormattingType formattingType);

    public final Address getAddress() {
        return this._address();
    }

    public final List<Attribute> getAttributes() {
        return this._attributes();
    }

    public final List<ContactInfo> getContactInfos() {
        return this._contactInfos();
    }

    public final List<Attribute> getContextAttributes() {
        return this._contextAttributes();
    }

    /**
     * Returns a DirectoryObjectId, the same type that ItemMarkerInfo carries and
     * SearchResult.markerTitles takes.
     */
    public final DirectoryObjectId getId() {
        return this._id();
    }

    public final GeoPointWithElevation getMarkerPosition() {
        return this._markerPosition();
    }

    public final OpeningHours getOpeningHours() {
        return this._openingHours();
    }

    public final String getSubtitle() {
        return this._subtitle();
    }

    /**
     * The offset comes as the SDK's own Duration type, not a java.time value.
     */
    public final Duration getTimeZoneOffset() {
        return this._timeZoneOffset();
    }

    public final String getTitle() {
        return this._title();
    }

    public final List<ObjectType> getTypes() {
        return this._types();
    }
}

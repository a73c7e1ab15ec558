package app.config;

public final class NodeClipboard {
    private String typeId;
    private String xml;

    public final String getTypeId() {
        return typeId;
    }

    public final String getXml() {
        return xml;
    }

    public final void setContent(String typeId, String xml) {
        this.typeId = typeId;
        this.xml = xml;
    }

    public final void clear() {
        typeId = null;
        xml = null;
    }

    /**
     * Only the type id is checked; a type id with a null xml still counts as present.
     */
    public final boolean hasContent() {
        return typeId != null;
    }
}

/*
 * A plain bean that holds one message part's content row; repositories fill it and read it through
 * the accessors, which do no checks.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The content of one message part: its id, kind, body and flattened properties.
 */
public class ContentObject {

    private String msgId;
    /**
     * Boxed, so it may be null. DeliverySyncRepositoryDB never writes Seqno from the bean, so the
     * store sets it.
     */
    private Long seqno;
    private int kind;
    private long contentSize;
    /**
     * The byte arrays are stored and returned as given, not copied, so the caller and the bean
     * share them.
     */
    private byte[] content;
    private byte[] props;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public Long getSeqno() {
        return seqno;
    }

    public void setSeqno(Long seqno) {
        this.seqno = seqno;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getProps() {
        return props;
    }

    public void setProps(byte[] props) {
        this.props = props;
    }

}

/*
 * An abstract payment order that holds the subject, body, amount, trade number, status and a tag.
 * AlipayManager reads these through the getters to build the pay parameters, and it reports each
 * order's outcome once, through onSuccess or onFailure, which subclasses implement.
 */
package payment;

public abstract class PayOrder {
    public double amount;
    public String outTradeNo;
    public int status;
    public String subject;
    public String body;
    public Object tag;

    public PayOrder(){

    }

    /**
     * Copies every field except tag, so the copy keeps its own tag.
     */
    public void copyFrom(PayOrder order){
        this.subject = order.subject;
        this.body = order.body;
        this.amount = order.amount;
        this.outTradeNo = order.outTradeNo;
        this.status = order.status;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int stausus) {
        this.status = stausus;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getBody() {
        return this.body;
    }

    abstract public void onSuccess();
    /**
     * errorStage is 1 for a refused signature, 2 for a signing request error, or otherwise the
     * parsed pay status.
     */
    abstract public void onFailure(int errorStage, String errorMessage);

}

/*
 * Declares abstract fail and cancel callbacks on top of the base payment order.
 */
package app.weixinpay;

public abstract class PayOrder  extends payment.PayOrder
{
    abstract public void onFail(int errcode, String errmsg);

    abstract public void onCancel();
}

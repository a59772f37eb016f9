package payment;

import java.util.Map;

/**
 * Reads the map that Alipay's PayTask.payV2 returns: resultStatus ("9000" paid, "8000" being
 * confirmed, "6001" cancelled, "4000" failed, ...), result and memo, the text shown for the status.
 */
public class PayResult {
    public String resultStatus;
    public String result;
    public String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * The memo, the status's description.
     */
    public String getResultInfo() {
        return memo;
    }
}

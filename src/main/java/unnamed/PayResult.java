/*
 * Reads the three keys once at construction; a null map or a missing key leaves that field null.
 */
package unnamed;

import java.util.Map;

/** The answer of Alipay's PayTask.payV2: resultStatus ("9000" = paid), result and memo. */
public class PayResult {
    private final String resultStatus, result, memo;

    public PayResult(Map<String, String> map) {
        resultStatus = map == null ? null : map.get("resultStatus");
        result = map == null ? null : map.get("result");
        memo = map == null ? null : map.get("memo");
    }

    /**
     * Returned exactly as the map held it, unchecked.
     */
    public String getResultStatus() { return resultStatus; }

    public String getResult() { return result; }

    public String getMemo() { return memo; }
}

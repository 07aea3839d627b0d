// Stand-in for the phone operator's one-click sign-in SDK (cc.lkme.linkaccount), which is not
// rebuilt here: what a successful token request carries.
package cc.lkme.linkaccount.callback;

public class TokenResult {
    public String accessToken = "";
    public String gwAuth = "";
    public String platform = "";
    /** "CM", "CU" or "CT". */
    public String operatorType = "";
}

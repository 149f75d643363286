package cynenor.com.cynenor.callback;

import java.util.Map;

/**
 * Hears the progress and the result of a LoginHelper login request.
 */
public interface LoginListener {
    void onRequestStart();
    /** @param params the SIP sign-in parameters of the login reply */
    void onLoginSuccess(Map<String, String> params);
    void onLoginFailed(String message);
}

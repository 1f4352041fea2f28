/*
 * Stand-in for the identity providers' side (Facebook's and Google's account servers): the
 * Facebook and Google sign-in stand-ins issue each signed-in account's token here, and the
 * stand-in platform server looks a token up to verify it. Kept in memory for the process.
 */
package standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdentityProviders {
    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE = "google";

    /** The account a token was issued for. */
    public static final class Account {
        public final String provider;
        public final String userId;
        public final String email;

        Account(String provider, String userId, String email) {
            this.provider = provider;
            this.userId = userId;
            this.email = email;
        }
    }

    private static final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private IdentityProviders() {
    }

    /** A Facebook access token for the account. */
    public static String issueFacebookToken(String userId, String email) {
        return issue("fb.", new Account(FACEBOOK, userId, email));
    }

    /** A Google id token for the account. */
    public static String issueGoogleIdToken(String userId, String email) {
        // Unlike Google's id tokens, which are signed JWTs that expire, this token is random text
        // that only lookup can verify and that never expires.
        return issue("g.", new Account(GOOGLE, userId, email));
    }

    /** The account the token was issued for, or null for a token no sign-in issued. */
    public static Account lookup(String token) {
        return token == null ? null : tokens.get(token);
    }

    private static String issue(String prefix, Account account) {
        String token = prefix + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, account);
        return token;
    }
}

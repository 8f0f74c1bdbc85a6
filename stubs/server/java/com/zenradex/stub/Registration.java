package com.zenradex.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Accounts made and recovered: sign-up (a feed item of the new account's), the mails the server would send (an activation link, a
 * password reset link), kept in memory and followed as a user would, by a GET of their link, and
 * sign-in with a provider's token that the seed ("accessTokens") ties to an account.
 */
public class Registration {
    static final int FAULT_EMAIL = 4, FAULT_NAME = 8, FAULT_REGISTERED = 16, FAULT_PASSWORD = 32;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String LINK_PATH = "/mail/";

    private final ApiServer server;
    // Each mail sent, oldest first: its address and its link.
    private final List<String[]> mails = new ArrayList<>();
    // The code of a link not yet followed -> what following it does, and the page it shows.
    private final Map<String, Supplier<String>> links = new HashMap<>();
    // "service token" -> account id
    private final Map<String, Integer> accessTokens = new HashMap<>();

    Registration(ApiServer server) {
        this.server = server;
        for (JsonElement e : server.seed.getAsJsonArray("accessTokens")) {
            JsonObject tie = e.getAsJsonObject();
            accessTokens.put(tie.get("service").getAsString() + " " + tie.get("token").getAsString(), tie.get("account").getAsInt());
        }
        server.actions.put("Register", this::register);
        server.actions.put("ResetPassword", this::resetPassword);
        server.actions.put("LoginWithAccessToken", this::loginWithAccessToken);
        server.http.createContext(LINK_PATH, this::follow);
    }

    /** The link in the last mail sent to that address; null when none was sent. */
    public String lastLink(String email) {
        for (int i = mails.size() - 1; i >= 0; i--)
            if (mails.get(i)[0].equalsIgnoreCase(email)) return mails.get(i)[1];
        return null;
    }

    private void mail(String to, Supplier<String> onFollow) {
        String code = UUID.randomUUID().toString();
        links.put(code, onFollow);
        mails.add(new String[]{to, server.getUrl() + LINK_PATH + code});
    }

    void mailActivation(ApiServer.Account account) {
        mail(account.email, () -> {
            account.activated = true;
            return "Your account is activated. You can log in now.";
        });
    }

    /** The account with that e-mail, in any case; null for none. */
    ApiServer.Account find(String email) {
        for (ApiServer.Account account : server.accounts.values())
            if (account.email.equalsIgnoreCase(email)) return account;
        return null;
    }

    /**
     * The faults that sign-up finds in a name, an e-mail and a password; a null password is left
     * unchecked (an update that keeps it), and the e-mail may be the one the owner already has.
     */
    int check(String name, String email, String password, ApiServer.Account owner) {
        int faults = 0;
        ApiServer.Account holder = find(email);
        if (name == null || name.trim().length() < 2) faults |= FAULT_NAME;
        if (email == null || !EMAIL.matcher(email).matches()) faults |= FAULT_EMAIL;
        else if (holder != null && holder != owner) faults |= FAULT_REGISTERED;
        if (password != null && password.length() < 6) faults |= FAULT_PASSWORD;
        return faults;
    }

    /** Params name, email, password: a new account, not activated yet (its link is mailed), signed in. */
    private Object register(ApiServer.Call call) throws ApiServer.Fault {
        String name = call.string("name"), email = call.string("email"), password = call.string("password");
        // A missing password is an empty one.
        int faults = check(name, email, password == null ? "" : password, null);
        if (faults != 0) throw new ApiServer.Fault(ApiServer.OPERATION, faults);
        ApiServer.Account account = new ApiServer.Account();
        for (int id : server.accounts.keySet()) account.id = Math.max(account.id, id);
        account.id++;
        account.name = name.trim();
        account.email = email;
        account.password = password;
        account.level = 1;
        server.accounts.put(account.id, account);
        server.feed.add(account, 1, new JsonObject());
        mailActivation(account);
        return server.openSession(account, null);
    }

    /** Param email: mails a link that sets a new password and shows it; fault 4 for an unknown address. */
    private Object resetPassword(ApiServer.Call call) throws ApiServer.Fault {
        ApiServer.Account account = find(String.valueOf(call.string("email")));
        if (account == null) throw new ApiServer.Fault(ApiServer.OPERATION, FAULT_EMAIL);
        mail(account.email, () -> {
            account.password = UUID.randomUUID().toString().substring(0, 8);
            return "Your new password: " + account.password;
        });
        return new JsonObject();
    }

    /** Params service, accessToken (accessTokenExtra unused): a new session for the account the token is tied to. */
    private Object loginWithAccessToken(ApiServer.Call call) throws ApiServer.Fault {
        Integer id = accessTokens.get(call.string("service") + " " + call.string("accessToken"));
        if (id == null) throw new ApiServer.Fault(ApiServer.OPERATION, ApiServer.FAULT_CREDENTIALS);
        return server.openSession(server.accounts.get(id), null);
    }

    /** GET of a mailed link: does what it is for, once, and answers a plain page. */
    private void follow(HttpExchange exchange) throws IOException {
        Supplier<String> link = links.remove(exchange.getRequestURI().getPath().substring(LINK_PATH.length()));
        byte[] page = (link == null ? "This link is no longer valid." : link.get()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(link == null ? 404 : 200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}

/*
 * Asks for a username and password in a loop until it can return a sign-in or the user cancels.
 * The username is saved in VoidConfig.prefs and offered again next time. An empty password gives
 * an offline sign-in with the token "offline" and no uuid; otherwise a JSON request is posted to
 * the sign-in service, and the token, profile id and name come from its answer.
 */
package com.solreno.voidlauncher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A Minecraft sign-in. An empty password plays offline; otherwise the sign-in service is asked.
 */
public class MinecraftLogin {

    /**
     * "offline" for offline play, otherwise the token from the service.
     */
    public String accessToken;
    public String ingameName;
    /**
     * Left null for offline play.
     */
    public String uuid;

    /**
     * Asks for the username and password until a sign-in succeeds. Cancel gives null.
     */
    public static MinecraftLogin login(String title) {
        // Both fields are made once, outside the loop, so after an error the dialog opens again
        // with what was typed.
        JTextField username = new JTextField(VoidConfig.prefs.get("Username", ""));
        JPasswordField password = new JPasswordField();
        while (true) {
            JOptionPane pane = new JOptionPane(new Object[]{"Username", username, "Password (empty to play offline)", password},
                    JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = pane.createDialog(VoidLauncher.instance, "Login to " + title);
            // The progress window stays on top, so the dialog must too.
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            dialog.dispose();
            // Closing the window gives a null value and Cancel gives CANCEL_OPTION; both return
            // null.
            if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
                return null;
            }
            String name = username.getText().trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(VoidLauncher.instance, "Please enter a username.");
                continue;
            }
            // Saved before the sign-in is tried, so the name is remembered even when the attempt
            // fails.
            VoidConfig.prefs.put("Username", name);
            MinecraftLogin login = new MinecraftLogin();
            if (password.getPassword().length == 0) {
                login.accessToken = "offline";
                login.ingameName = name;
                return login;
            }
            try {
                JsonObject request = new JsonObject();
                JsonObject agent = new JsonObject();
                agent.addProperty("name", "Minecraft");
                agent.addProperty("version", 1);
                request.add("agent", agent);
                request.addProperty("username", name);
                request.addProperty("password", new String(password.getPassword()));
                HttpURLConnection connection = (HttpURLConnection) new URL("https://authserver.mojang.com/authenticate").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream os = connection.getOutputStream();
                os.write(request.toString().getBytes("UTF-8"));
                os.close();
                // A non-200 answer is read from the error stream, and its errorMessage is shown
                // before the dialog opens again.
                boolean ok = connection.getResponseCode() == 200;
                InputStream is = ok ? connection.getInputStream() : connection.getErrorStream();
                JsonObject response = new Gson().fromJson(new InputStreamReader(is, "UTF-8"), JsonObject.class);
                is.close();
                if (ok) {
                    login.accessToken = response.get("accessToken").getAsString();
                    login.uuid = response.getAsJsonObject("selectedProfile").get("id").getAsString();
                    login.ingameName = response.getAsJsonObject("selectedProfile").get("name").getAsString();
                    return login;
                }
                JOptionPane.showMessageDialog(VoidLauncher.instance, response.get("errorMessage").getAsString());
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(VoidLauncher.instance, "Login failed: " + ex);
            }
        }
    }
}

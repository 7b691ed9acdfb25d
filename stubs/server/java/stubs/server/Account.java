package stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An account of the server stand-in, kept in memory. */
public class Account {
    public final int id;
    public String name, email, phone, pin, password;
    /** user, retailer, dgm or subAdmin. */
    public final String level;
    /** The account that created this one, or null. */
    public final Account parent;
    public double balance;
    public String token, otp, fcmToken, profile = "profile.png";
    public final List<JSONObject> history = new ArrayList<>();

    Account(int id, String name, String email, String phone, String pin, String password, String level, Account parent) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.pin = pin;
        this.password = password;
        this.level = level;
        this.parent = parent;
    }
}

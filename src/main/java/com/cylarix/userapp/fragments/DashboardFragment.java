/*
 * Builds the app's home screen. When the view is created, it makes the dashboard and logout
 * request addresses and an image base from native strings through Base.base68. It then binds the
 * toolbar, balance card, banner slider, notice marquee, service grid and navigation header, and
 * links each tile to its screen. Every onResume runs fetch, which sends an authenticated GET and,
 * when the reply's status is true, fills the views, banners, grid and settings links from one JSON
 * reply. Those links drive the drawer rows, so the rows do nothing until a fetch succeeds. Logout
 * sends its own GET, clears stored preferences and restarts at the login screen, and one loading
 * dialog is shared by both requests.
 */
package com.cylarix.userapp.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylarix.userapp.extras.Helper;
import com.bumptech.glide.Glide;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.google.android.material.navigation.NavigationView;
import com.cylarix.userapp.R;
import com.cylarix.userapp.adapters.MobileBankingAdapter;
import com.cylarix.userapp.auth.LoginActivity;
import com.cylarix.userapp.extras.Loading;
import com.cylarix.userapp.extras.ResponseMsg;
import com.cylarix.userapp.extras.SharedPreferenceManager;
import com.cylarix.userapp.model.MBankingModel;
import com.cylarix.userapp.screens.AddMoney;
import com.cylarix.userapp.screens.AddUser;
import com.cylarix.userapp.screens.BankTransfer;
import com.cylarix.userapp.screens.Complain;
import com.cylarix.userapp.screens.DevActivity;
import com.cylarix.userapp.screens.DrivePackage;
import com.cylarix.userapp.screens.GlobalBankingActivity;
import com.cylarix.userapp.screens.GlobalRecharge;
import com.cylarix.userapp.screens.History;
import com.cylarix.userapp.screens.MobileBanking;
import com.cylarix.userapp.screens.MyUser;
import com.cylarix.userapp.screens.PayBill;
import com.cylarix.userapp.screens.Profile;
import com.cylarix.userapp.screens.Recharge;
import com.cylarix.userapp.screens.RegularPackage;
import com.cylarix.userapp.screens.RemittanceActivity;
import com.cylarix.userapp.screens.SendMoney;
import com.cylarix.userapp.utils.Base;

import de.hdodenhof.circleimageview.CircleImageView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * Request URLs for the dashboard fetch and for logout. Each stays null if its native string
     * does not split into exactly three colon-separated parts.
     */
    private String parameter, logoutParameter;
    private RecyclerView recyclerView;
    private ImageSlider imageSlider;
    private ArrayList<SlideModel> slideList;
    private TextView balanceTv, numberTv, accountTv, toolbarNameTv, marqueeText;
    private ImageView headerMenu;
    private CircleImageView toolbarProfile, profileImage;
    private SharedPreferenceManager preferenceManager;
    private ArrayList<MBankingModel> list;
    private MobileBankingAdapter adapter;
    private Loading loading;
    private DrawerLayout drawerLayout;
    private TextView headerTitle, headerPhone, headerEmail;
    /**
     * These are static, so they are shared by every instance and outlive the view. Each successful
     * fetch overwrites name and email, and each initViews that decodes an icon value overwrites
     * icon.
     */
    public static String icon, name, email;
    private LinearLayout navContainer;
    /**
     * Filled from the settings object of the last successful fetch and null until then, which the
     * drawer handlers check before opening a link.
     */
    private String termsUrl, privacyUrl, developerUrl;
    /**
     * Used only by fetch's error handler, for 401 replies.
     */
    private ResponseMsg responseMsg;

    // Load the native library
    static {
        // Runs once when the class is first loaded. If the library cannot be found, loading throws
        // UnsatisfiedLinkError, so the class cannot be used at all.
        System.loadLibrary("native-lib");
    }

    // Native methods returning the encoded endpoints and icon base
    private native String data();
    private native String safeLogout();
    private native String icon();

    /**
     * Inflates without attaching to container, because the fragment manager attaches the view.
     * Everything is wired before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        initViews(view);
        return view;
    }

    /**
     * The order matters here. icon must be set before set_recycler_view passes it to the adapter,
     * and navContainer must be found before initializeNavItems adds rows. loading and
     * preferenceManager must exist before onResume calls fetch.
     */
    private void initViews(View view) {
        // Fetch and decode the data parameter
        String[] dataParts = data().split(":");
        // A value split as "a:b:c" gives base68(a, b) followed by c unchanged. String.split drops
        // trailing empty parts, so "a:b:" yields two parts and leaves the field unassigned.
        if (dataParts.length == 3) {
            parameter = Base.base68(dataParts[0], dataParts[1]) + dataParts[2]; // Combine to form final URL
        }
        String[] logoutParts = safeLogout().split(":");
        if (logoutParts.length == 3) {
            logoutParameter = Base.base68(logoutParts[0], logoutParts[1]) + logoutParts[2]; // Combine to form final URL
        }
        // Decode the icon
        String[] icons = icon().split(":");
        // The icon value needs exactly two parts and gets no suffix. With any other count icon
        // keeps its earlier static value, which may come from another instance.
        if (icons.length == 2) {
            icon = Base.base68(icons[0], icons[1]); // Decoded icon URL
        }
        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        recyclerView = view.findViewById(R.id.itemRecycler);
        imageSlider = view.findViewById(R.id.image_slider);
        marqueeText = view.findViewById(R.id.marqueeText);
        headerMenu = view.findViewById(R.id.header_menu);
        toolbarNameTv = view.findViewById(R.id.toolbarNameTv);
        toolbarProfile = view.findViewById(R.id.toolbar_profile_view);
        numberTv = view.findViewById(R.id.toolbarNumberTv);
        balanceTv = view.findViewById(R.id.balanceTv);
        accountTv = view.findViewById(R.id.accountTv);
        responseMsg = new ResponseMsg(getContext());
        NavigationView navigationView = view.findViewById(R.id.navigation_view);

        // Header 0 is the only header read. The custom rows are added to its nav_container, not to
        // a menu.
        View headerView = navigationView.getHeaderView(0);
        headerTitle = headerView.findViewById(R.id.nav_name);
        headerPhone = headerView.findViewById(R.id.nav_phone);
        profileImage = headerView.findViewById(R.id.nav_profile);
        headerEmail = headerView.findViewById(R.id.nav_email);
        navContainer = headerView.findViewById(R.id.nav_container);
        initializeNavItems();
        // Created once per view and reused; fetch clears and refills it on each successful reply.
        slideList = new ArrayList<>();

        setMarquee();
        set_recycler_view();
        clickViews(view);
    }

    /**
     * These position numbers are the switch keys in addCustomNavItem and setDeveloperLongPress.
     * Reordering the calls without moving the numbers changes which action a row runs.
     */
    private void initializeNavItems() {
        addCustomNavItem("Terms & Condition ", R.drawable.document, 0);
        addCustomNavItem("Privacy Policy", R.drawable.insurance, 1);
        addCustomNavItem("Developer", R.drawable.code, 2);
        addCustomNavItem("Logout", R.drawable.logout, 3);
    }

    /**
     * Inflates with navContainer as parent for layout params but without attaching, then adds the
     * row explicitly. The position argument, not the title, selects the row's behaviour.
     */
    private void addCustomNavItem(String title, int iconResId, int position) {
        LayoutInflater inflater = getLayoutInflater();
        View customItemView = inflater.inflate(R.layout.nav_item_custom, navContainer, false);

        TextView itemTitle = customItemView.findViewById(R.id.item_title);
        ImageView itemIcon = customItemView.findViewById(R.id.item_icon);
        setDeveloperLongPress(customItemView, position);
        itemTitle.setText(title);
        itemIcon.setImageResource(iconResId);

        navContainer.addView(customItemView);

        // Positions 0 and 1 open the links received from the last fetch, and do nothing before one
        // gave them. If no handler exists for the link, ActivityNotFoundException is caught and a
        // toast is shown.
        customItemView.setOnClickListener(v -> {
            switch (position) {
                case 0:
                    if (termsUrl == null) break;
                    Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                    try {
                        startActivity(terms);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), "Terms & Condition url is not valid", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 1:
                    if (privacyUrl == null) break;
                    Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                    try {
                        startActivity(privacy);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), "Privacy Policy url is not valid", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    startActivity(new Intent(getContext(), DevActivity.class));
                    break;
                case 3:
                   // The dialog is shown before the request is queued, and logout dismisses it on
                   // each of its outcomes.
                   loading.show();
                   logout();
                    break;
            }
        });
    }

    /**
     * The long press opens the "noway" link from settings, once a fetch gave it, but only on the
     * Developer row.
     */
    private void setDeveloperLongPress(View customItemView, int position) {
        customItemView.setOnLongClickListener(v -> {
            if (position == 2 && developerUrl != null) {
                Intent developer = new Intent(Intent.ACTION_VIEW, Uri.parse(developerUrl));
                try {
                    startActivity(developer);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "Developer url is not valid", Toast.LENGTH_LONG).show();
                }
            }
            // Only the Developer row's long press is consumed, so its click does not fire as well;
            // on the other rows a long press still counts as a click.
            return position == 2;
        });
    }
    /**
     * Sends a GET to logoutParameter with the stored bearer token. Only a true status clears the
     * stored preferences and, 600 ms later, opens the login screen. A false status or a request
     * error leaves the session in place.
     */
    private void logout() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, logoutParameter,

                null, response -> {
            try {
                boolean status = response.getBoolean("status");
                if (status) {
                    // Preferences are cleared before the delayed navigation, so the token is
                    // already gone during the 600 ms wait.
                    preferenceManager.clearData();
                    new Handler().postDelayed(() -> {
                        Intent intent = new Intent(requireContext(), LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every existing activity in the
                        // task, so Back from the login screen cannot return to this dashboard.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                        loading.dismiss();
                    }, 600);
                } else {
                    loading.dismiss();
                    Toast.makeText(getContext(), "Logout Failed", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed response is printed, the loading dialog is dismissed and the user
                // told.
                e.printStackTrace();
                loading.dismiss();
                Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // A transport or HTTP error only dismisses the dialog and logs it. The user sees no
            // message and stays signed in.
            loading.dismiss();
            Log.e("error", String.valueOf(error));

        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The token is read when Volley builds the request headers, so each request
                // carries whatever token is stored at that moment.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Each logout goes on the app's one queue with caching off, so the request always goes to the
        // server.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(getContext());
        requestQueue.add(jsonObjectRequest);
        // The cache belongs to the shared queue, so clearing it also drops cached entries of other
        // requests on that queue.
        requestQueue.getCache().clear();
    }
    /**
     * The adapter keeps this same list instance, which fetch clears and refills and then reports
     * with notifyDataSetChanged. icon is passed as its current value, so it must be set before
     * this call.
     */
    private void set_recycler_view() {
        list = new ArrayList<>();
        adapter = new MobileBankingAdapter(requireContext(), list, icon, (list, position) -> {
            // The tapped item's name is sent to MobileBanking as the "service" extra. The lambda's
            // list parameter shadows the field.
            startActivity(new Intent(requireContext(), MobileBanking.class).putExtra("service", list.get(position).getName()));
        });

        // Three columns. Keeping up to 20 offscreen item views avoids rebinding them when the grid
        // scrolls back.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);
    }

    private void clickViews(View view) {
        view.findViewById(R.id.remittanceLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), RemittanceActivity.class)));
        view.findViewById(R.id.g_m_bankingLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), GlobalBankingActivity.class)));
        view.findViewById(R.id.g_m_rechargeLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), GlobalRecharge.class)));
        view.findViewById(R.id.complainLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), Complain.class)));
        view.findViewById(R.id.rechargeLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), Recharge.class)));
        view.findViewById(R.id.drivePackLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), DrivePackage.class)));
        view.findViewById(R.id.regularPackLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), RegularPackage.class)));
        view.findViewById(R.id.sendMoneyLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), SendMoney.class)));
        view.findViewById(R.id.bankTransferLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), BankTransfer.class)));
        view.findViewById(R.id.payBillLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), PayBill.class)));
        view.findViewById(R.id.addUserLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), AddUser.class)));
        view.findViewById(R.id.myUserLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), MyUser.class)));
        view.findViewById(R.id.historyLay).setOnClickListener(v -> startActivity(new Intent(requireContext(), History.class)));
        view.findViewById(R.id.addMoneyBtn).setOnClickListener(v -> startActivity(new Intent(requireContext(), AddMoney.class)));
        view.findViewById(R.id.toolbar_profile_view).setOnClickListener(v -> startActivity(new Intent(requireContext(), Profile.class)));

        // drawerLayout comes from the host activity in onActivityCreated, so this toggle relies on
        // that lookup. The drawer opens from the end side, which is the right side in
        // left-to-right layouts.
        headerMenu.setOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });
    }

    /**
     * A marquee scrolls only while the TextView is selected, so selection is set 1000 ms after
     * layout. A repeat limit of -1 makes it scroll without end.
     */
    private void setMarquee() {
        marqueeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marqueeText.setSingleLine(true);
        marqueeText.setMarqueeRepeatLimit(-1);
        marqueeText.setFocusable(true);
        marqueeText.setFocusableInTouchMode(true);
        marqueeText.setHorizontallyScrolling(true);
        marqueeText.postDelayed(() -> marqueeText.setSelected(true), 1000);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer belongs to the host activity's layout, not to this fragment's view.
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the balance and lists when the user comes back from
        // any screen opened here.
        fetch();
    }

    /**
     * Shows the dialog, then sends a GET to parameter. The reply's status, data, banners, notice,
     * m_banking and settings are read in that order. A JSONException partway through leaves the
     * earlier sections updated and the later ones stale.
     */
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        JSONObject data = response.getJSONObject("data");
                        // Only the data fields check attachment. Banners, notice, grid and
                        // settings below are updated either way.
                        if (isAdded() && getContext() != null) {
                            // The balance goes through getDouble and string concatenation, so 1500
                            // shows as "1500.0" and 12.5 as "12.5".
                            balanceTv.setText("" + data.getDouble("balance"));
                            toolbarNameTv.setText(data.getString("name"));
                            numberTv.setText("+" + data.getString("phone"));
                            headerPhone.setText("+" + data.getString("phone"));
                            headerTitle.setText(data.getString("name"));
                            headerEmail.setText(data.getString("email"));
                            name = data.getString("name");
                            email = data.getString("email");
                            // user_type is compared without regard to case. An unrecognised type
                            // leaves accountTv with its previous text.
                            if (data.getString("user_type").equalsIgnoreCase("user")) {
                                accountTv.setText("Normal User");
                            } else if (data.getString("user_type").equalsIgnoreCase("retailer")) {
                                accountTv.setText("Retailer");
                            } else if (data.getString("user_type").equalsIgnoreCase("dgm")) {
                                accountTv.setText("DGM");
                            } else if (data.getString("user_type").equalsIgnoreCase("subAdmin")) {
                                accountTv.setText("Sub Admin");
                            }
                            // Both avatars load the same URL: with icon "X" and profile "a.png" it
                            // is "X/a.png". The boy drawable shows while the image loads.
                            Glide.with(requireContext())
                                    .load(icon+"/" +data.getString("profile"))
                                    .placeholder(R.drawable.boy)
                                    .into(profileImage);
                            Glide.with(requireContext())
                                    .load(icon+"/" +data.getString("profile"))
                                    .placeholder(R.drawable.boy)
                                    .into(toolbarProfile);
                        }

                        slideList.clear();
                        // banners may arrive either as an object with arbitrary keys or as an
                        // array, and each entry's banner field is joined to icon the same way. Any
                        // other type leaves the slider empty, because the list was just cleared.
                        Object bannerData = response.get("banners");

                        if (bannerData instanceof JSONObject) {
                            JSONObject banners = (JSONObject) bannerData;
                            Iterator<String> keys = banners.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONObject bannerObject = banners.getJSONObject(key);
                                String promotion = icon+"/" + bannerObject.getString("banner");
                                slideList.add(new SlideModel(promotion, null, ScaleTypes.FIT));
                            }
                        } else if (bannerData instanceof JSONArray) {
                            JSONArray bannersArray = (JSONArray) bannerData;
                            for (int i = 0; i < bannersArray.length(); i++) {
                                JSONObject bannerObject = bannersArray.getJSONObject(i);
                                String promotion = icon+"/" + bannerObject.getString("banner");
                                slideList.add(new SlideModel(promotion, null, ScaleTypes.FIT));
                            }
                        }

                        // Replaces the slider's whole image set with the list that was just
                        // rebuilt.
                        imageSlider.setImageList(slideList, ScaleTypes.FIT);

                        JSONObject marquee = response.getJSONObject("notice");
                        String marqueeWithHtml = marquee.getString("notice");
                        // HTML tags are stripped with a regex before display. For example,
                        // "<b>Offer</b> today" becomes "Offer today". Entities such as &amp; are
                        // left as they are.
                        String cleanNotice = marqueeWithHtml.replaceAll("<[^>]*>", "");
                        marqueeText.setText(cleanNotice);


                        // The grid list is cleared only after m_banking is found, so a missing
                        // array keeps the old grid.
                        JSONArray mBankingArray = response.getJSONArray("m_banking");
                        list.clear();
                        for (int i = 0; i < mBankingArray.length(); i++) {
                            JSONObject mBankingObject = mBankingArray.getJSONObject(i);
                            MBankingModel model = new MBankingModel();
                            model.setName(mBankingObject.getString("name"));
                            model.setLogo(mBankingObject.getString("logo"));
                            list.add(model);
                        }
                        adapter.notifyDataSetChanged();
                        // settings is read last, so any earlier parse failure keeps the previous
                        // links.
                        JSONObject settings = response.getJSONObject("settings");
                        termsUrl = settings.getString("terms");
                        privacyUrl = settings.getString("privacy");
                        developerUrl =  settings.getString("noway");
                    }

                    // Wait for 1.5 seconds before dismissing the loading dialog
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                    }, 1500);

                } catch (JSONException e) {
                    // A missing or mistyped field aborts the rest of the update; the dialog is
                    // dismissed and the user told.
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                    }, 1500);
                    Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }, error -> {
            // networkResponse is null when no HTTP reply arrived, for example on a timeout or with
            // no connection. In that case the message falls back to the exception's text.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";

                // The error body is parsed for message and errors.session. For example,
                // {"message":"Expired","errors":{"session":"Sign in"}} gives "Expired" and "Sign
                // in". A body that is not JSON keeps "An error occurred." and an empty session
                // text.
                try {
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);
                    errorMsg = jsonErrorResponse.optString("message", errorMsg);

                    if (jsonErrorResponse.has("errors")) {
                        JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionErrorMsg = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("@@@", e.getMessage());
                }

                // A 401 while attached hands the activity and the loading dialog to ResponseMsg,
                // and the toast then shows only the session text, which may be empty. A 401 after
                // detach goes to the else branch, where showErrorMessage shows nothing.
                if (statusCode == 401 && isAdded()) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(getActivity(), loading);
                    showErrorMessage(sessionErrorMsg);
                } else {
                    showErrorMessage("Error: " + errorMsg);
                }
            } else {
                showErrorMessage("Network error: " + error.getMessage());
            }
            // Every error path dismisses the dialog 1.5 seconds later, matching the success path.
            new Handler().postDelayed(() -> {
                loading.dismiss();
            }, 1500);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Built fresh on each call, so the token stored at send time is the one used.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);

        // requireContext throws when the fragment is detached, so attachment is checked before the
        // queue is looked up.
        if (isAdded() && getContext() != null) {
            // The app's one RequestQueue takes each call. Caching is disabled and the cache is
            // cleared, so every fetch goes to the network.
            RequestQueue requestQueue = Helper.requestQueue(requireContext());
            requestQueue.add(jsonObjectRequest);
            requestQueue.getCache().clear();
        }
    }

    private void showErrorMessage(String message) {
        // A reply may come after the fragment is detached, when there is no context to show it.
        if (isAdded() && getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

}

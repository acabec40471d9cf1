package com.evrinix.trandr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.presentation.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Users on the replacement server for the browse screens, the logged-in Home screen with a device location, and a
 * look into the server's state (its Store, by reflection) to seed what no screen makes and see what a request left.
 */
public final class Users {
    public static final String PASSWORD = "secret1";

    public record User(String id, String email) {
    }

    private Users() {
    }

    /** A new account with user/reg's fields (key, value, ...) and the nickname. */
    public static User add(String nickname, String... fields) {
        String email = Backend.newEmail(nickname.toLowerCase());
        String[] all = Arrays.copyOf(fields, fields.length + 2);
        all[fields.length] = "nickname";
        all[fields.length + 1] = nickname;
        return new User(Backend.addUser(email, PASSWORD, all), email);
    }

    /** Logs user in with location granted and last known at (lat, lon), and opens Home resumed. */
    public static HomeActivity home(User user, double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lon));
        // The holder outlives the test's Application: forget the filters an earlier user saved.
        for (String key : new String[] {"search_preference", "last_login_preference", "newbie_preference", "nearby_preference"}) {
            UserInfoHolder.getInstance().getSearchPreference(key).clear();
        }
        Backend.logIn(user.email(), PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The view with that id that is on screen (of those a screen's fragments share). */
    public static <T extends View> T shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = shown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The search grid on screen once its first page has come, with at least count users. */
    public static RecyclerView grid(Activity home, int count) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Backend.waitFor("the grid", () -> {
            RecyclerView grid = shown(home, R.id.load_more_grid_view);
            return grid != null && grid.getAdapter().getItemCount() >= count;
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shown(home, R.id.load_more_grid_view);
    }

    /** The nickname the search grid shows at position. */
    @SuppressWarnings("unchecked")
    public static String nick(RecyclerView grid, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(holder, position);
        String text = ((TextView) holder.itemView.findViewById(R.id.quick_search_result_profile_info)).getText().toString();
        return text.substring(0, text.indexOf(','));
    }

    public static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A field of the server's state: of its Store when owner is null (whose lock the server's calls hold). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Object of = owner == null ? field(Backend.server(), "store") : owner;
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's record of a user (fields, album, privateAlbum, lx, ly...). */
    public static Object onServer(String uid) {
        return Users.<Map<String, Object>>field(null, "users").get(uid);
    }

    /** Store.has or Store.put of a relation (like, fav, rose, block, access_req...) from one user to another. */
    public static boolean relation(String call, String kind, String from, String to) {
        Object store = field(Backend.server(), "store");
        try {
            Method method = store.getClass().getDeclaredMethod(call, String.class, String.class, String.class);
            method.setAccessible(true);
            synchronized (store) {
                return Boolean.TRUE.equals(method.invoke(store, kind, from, to));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

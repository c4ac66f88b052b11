/*
 * Replays a script of user actions against the activity and prints a plain-text picture of the
 * screen after each one. run splits the run property into commands and performs each one, then
 * calls settle and show in that order. perform maps a command's first word to a widget action.
 * show renders the visible screen by walking the decor view through dump, line and describe. The
 * lastToast field keeps state between show calls, so each toast is printed once.
 */
package com.weltalio.nickstery.weltalio;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: MainActivity in Robolectric, signed out, against the VK stand-in, driven
 * by the commands in -Drun (separated by ";") as a user would, printing the screen after each.
 * Commands: signin LOGIN PASSWORD | search TEXT | click VIEW_ID | tab 1-3 | tap ROW |
 * fav ROW | unfav ROW | download ROW | delete ROW | seek SECONDS | wait SECONDS |
 * notify prev|play|next|closeOnFlash | restart
 */
@Config(qualifiers = "w411dp-h1600dp")
public class Start extends AppTest {
    /**
     * Maps each row-icon command to the view id clicked inside the row; perform looks c[0] up
     * here, so a new icon command needs both an entry here and a case label.
     */
    static final Map<String, Integer> ROW_ICONS = Map.of("fav", R.id.favoriteImg, "unfav", R.id.favoriteImgOr,
            "download", R.id.imageView2, "delete", R.id.deleteAudio);
    /**
     * The toast already printed; show compares it by identity, so the same toast is not reported
     * again after later commands.
     */
    Toast lastToast;

    @Test
    public void run() throws Exception {
        start(null);
        System.out.println("== start");
        show();
        // A missing property gives "", which splits into one empty command that the isEmpty check
        // skips, so only the start screen is printed; blank entries as in "a;;b" are skipped the
        // same way.
        for (String command : System.getProperty("run", "").split(";")) {
            if (!command.trim().isEmpty()) {
                System.out.println("== " + command.trim());
                // The limit of 2 keeps everything after the first space as one argument, e.g.
                // "search daft punk" gives ["search", "daft punk"].
                perform(command.trim().split(" ", 2));
                settle();
                show();
            }
        }
    }

    void perform(String[] c) throws Exception {
        // Commands without an argument, such as restart, get ""; numeric commands given no number
        // then fail in Integer.parseInt.
        String arg = c.length > 1 ? c[1] : "";
        switch (c[0]) {
            case "signin":
                // "signin bob secret" gives login "bob" and password "secret"; a password is
                // required, or the index 1 lookup throws.
                String location = submitSignIn(arg.split(" ")[0], arg.split(" ")[1]);
                // A null location is taken to mean the sign-in page was shown again; otherwise the
                // location goes to the sign-in WebView's client through shouldOverrideUrlLoading,
                // as if the page had navigated there.
                if (location == null) {
                    System.out.println("the sign-in page asks again: wrong login or password");
                } else {
                    shadowOf(signInPage()).getWebViewClient().shouldOverrideUrlLoading(signInPage(), location);
                }
                break;
            case "search":
                ((EditText) activity.findViewById(R.id.searchQuery)).setText(arg);
                activity.findViewById(R.id.searchButton).performClick();
                break;
            case "click":
                // The view is found by resource name through id, e.g. "click searchButton".
                activity.findViewById(id(arg)).performClick();
                break;
            case "tab":
                // Script tabs count from 1 and getTabAt from 0, so "tab 2" selects index 1.
                activity.getActionBar().selectTab(activity.getActionBar().getTabAt(Integer.parseInt(arg) - 1));
                break;
            case "tap":
                shownRow(Integer.parseInt(arg)).performClick();
                break;
            case "fav":
            case "unfav":
            case "download":
            case "delete":
                shownRow(Integer.parseInt(arg)).findViewById(ROW_ICONS.get(c[0])).performClick();
                break;
            case "seek":
                SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
                // Progress is in milliseconds, so seconds are multiplied by 1000. A programmatic
                // setProgress reports fromUser as false, so the listener is called again with true
                // to imitate a user drag.
                seekBar.setProgress(Integer.parseInt(arg) * 1000);
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getProgress(), true);
                break;
            case "wait":
                // Advances the main looper's clock by the given seconds, running every task that
                // falls due.
                ShadowLooper.idleMainLooper(Integer.parseInt(arg), TimeUnit.SECONDS);
                break;
            case "notify":
                // The same name-to-id lookup as click, but searched inside the notification's
                // view.
                notificationView().findViewById(id(arg)).performClick();
                break;
            case "restart":
                activity.finish();
                start(null);
                break;
            default:
                System.out.println("unknown command: " + c[0]);
        }
    }

    /**
     * The last of the three lists that is shown wins; if none is shown, list stays null and the
     * return line throws. Position is an adapter position: with rows 10 to 19 on screen, "tap 12"
     * gives child 2, and a row that is off screen gives null.
     */
    View shownRow(int position) {
        ListView list = null;
        for (View v : new View[] {activity.findViewById(R.id.tab1List), activity.tab2.getView(), activity.tab3.getView()}) {
            if (v.isShown()) {
                list = (ListView) v;
            }
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    int id(String name) {
        // getIdentifier returns 0 for a name that isn't a known id.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    void show() {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), out);
        if (activity.getActionBar().getSelectedTab() != null) {
            out.append("tab shown: ").append(activity.getActionBar().getSelectedTab().getText()).append("\n");
        }
        View notification = notificationView();
        if (notification != null) {
            out.append("notification: ").append(line(notification)).append("\n");
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        System.out.print(out);
    }

    /**
     * Hidden subtrees are skipped whole. A WebView prints its last URL, a ListView prints one line
     * per on-screen row prefixed with its adapter position, and a horizontal LinearLayout becomes
     * a single line. Other groups recurse, and a leaf prints its describe text if it has any.
     */
    void dump(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof WebView) {
            out.append("web page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("\n");
        } else if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append("  ").append(list.getFirstVisiblePosition() + i).append(": ").append(line(list.getChildAt(i))).append("\n");
            }
        } else if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
            String line = line(v);
            if (!line.isEmpty()) {
                out.append(line).append("\n");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out);
            }
        } else if (describe(v) != null) {
            out.append(describe(v)).append("\n");
        }
    }

    /**
     * Only this view's own visibility is checked, not its ancestors'. Visible non-empty parts of a
     * group are joined with " | ", e.g. a title next to an icon gives "Title | (image)".
     */
    String line(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof ViewGroup) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String part = line(((ViewGroup) v).getChildAt(i));
                if (!part.isEmpty()) {
                    line.append(line.length() > 0 ? " | " : "").append(part);
                }
            }
            return line.toString();
        }
        String text = describe(v);
        return text == null ? "" : text;
    }

    String describe(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof EditText) {
            // Checked before TextView because EditText is a subclass. An empty field shows its
            // hint, e.g. "[Search]".
            return "[" + (((EditText) v).getText().length() > 0 ? ((EditText) v).getText() : ((EditText) v).getHint()) + "]";
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            return text.length() == 0 ? null : text.toString();
        }
        if (v instanceof SeekBar) {
            // Integer division truncates milliseconds to whole seconds: a progress of 90500 prints
            // as 90s.
            return "seek " + ((SeekBar) v).getProgress() / 1000 + "s of " + ((SeekBar) v).getMax() / 1000 + "s";
        }
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null) {
                return null;
            }
            // This is the resource the drawable was loaded from, or 0 if it wasn't, which prints
            // as "(image)".
            int res = shadowOf(d).getCreatedFromResId();
            return "(" + (res > 0 ? activity.getResources().getResourceEntryName(res) : "image") + ")";
        }
        return null;
    }
}

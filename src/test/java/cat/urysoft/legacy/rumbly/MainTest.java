/*
 * Tests Main under Robolectric by seeding the "rows" preference with a JSON array, starting the
 * activity and then acting on the views in its box container. They check the shown texts, the
 * stored JSON, the "list" summary preference, toasts, dialogs and started intents. open sets the
 * shared screen field, and view, rows and add read the current activity from it, so open must come
 * before them. click idles the main looper so that work posted by a click has run before any
 * assertion.
 */
package cat.urysoft.legacy.rumbly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives Main as a user does: the stored rows, the form, the rows' checkboxes, the dialog, the widget. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Two rows, each [name, quantity, unit price, done]: Milk gives 2 × 1.5 = 3.00 and Tea's price
     * of 0 adds nothing, so the expected total is 3.00.
     */
    static final String TWO = "[[\"Milk\",2,1.5,false],[\"Tea\",1,0,false]]";
    /**
     * Replaced on each open, so the helpers always see the activity opened last.
     */
    ActivityController<Main> screen;

    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("local", 0); }

    Main open(String rows) {
        // commit rather than apply, so the rows are written before setup creates the activity that
        // reads them.
        prefs().edit().putString("rows", rows).commit();
        screen = Robolectric.buildActivity(Main.class).setup();
        return screen.get();
    }

    /** The view of the current screen whose text or hint is s. */
    TextView view(String s) {
        // Only direct children of box are searched; empty edit fields are found by their hint, and
        // String.valueOf turns a missing hint into "null" so equals never sees null.
        for (int i = 0; i < screen.get().box.getChildCount(); i++) {
            // The cast expects every child of box to be a TextView, which holds for the check
            // boxes, fields and buttons found here; any other view type would throw
            // ClassCastException.
            TextView t = (TextView) screen.get().box.getChildAt(i);
            if (s.equals(t.getText().toString()) || s.equals(String.valueOf(t.getHint()))) return t;
        }
        throw new AssertionError("no view " + s);
    }

    List<CheckBox> rows() {
        List<CheckBox> l = new ArrayList<>();
        // Keeps screen order, so index 0 is the first stored row.
        for (int i = 0; i < screen.get().box.getChildCount(); i++) if (screen.get().box.getChildAt(i) instanceof CheckBox) l.add((CheckBox) screen.get().box.getChildAt(i));
        return l;
    }

    /**
     * Reads back what Main last saved, so tests check what was stored and not only what is shown.
     */
    JSONArray stored() throws Exception { return new JSONArray(prefs().getString("rows", null)); }

    /** Runs what the click posted: the dialog's handlers and save()'s recreate(). */
    void click(View v) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    void add(String name, String qty, String price) {
        Main m = screen.get();
        m.item.setText(name); m.qty.setText(qty); m.price.setText(price);
        click(view("Add"));
    }

    @Test public void opensTheStoredList() {
        Main m = open(TWO);
        assertNotNull(view("  Rumbly").getCompoundDrawables()[0]);
        // view throws when it finds nothing, so this loop asserts that each text is present.
        for (String s : new String[] {"Note, task or product", "Quantity", "Unit price", "Add", "Total   3.00", "Share list", "Hold a row to delete it."}) view(s);
        assertEquals("Milk  ·  2 × 1.50 = 3.00", rows().get(0).getText().toString());
        assertEquals("Tea", rows().get(1).getText().toString());
        // Malformed JSON opens as an empty list with a zero total instead of failing.
        open("[oops");
        assertEquals(0, rows().size());
        view("Total   0.00");
    }

    @Test public void addsRowsAndRefusesBadNumbers() throws Exception {
        open("[]");
        // The price is typed with a decimal comma, and 2 × 1.5 shows as 3.00.
        add("Milk", "2", "1,5");
        assertEquals("Milk  ·  2 × 1.50 = 3.00", rows().get(0).getText().toString());
        view("Total   3.00");
        // A blank quantity is stored as 1 and a blank price as 0.
        add("Bread", "", "");
        assertEquals("[\"Bread\",1,0,false]", stored().get(1).toString());
        // A blank name adds no row, which the final count of 2 confirms.
        add(" ", "3", "");
        // A quantity of zero or one that is not a number shows the toast and adds nothing.
        for (String qty : new String[] {"0", "abc"}) {
            add("Egg", qty, "");
            assertEquals("Check numbers", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, stored().length());
    }

    @Test public void ticksARowDone() throws Exception {
        open(TWO);
        click(rows().get(0));
        assertTrue(stored().getJSONArray(0).getBoolean(3));
        assertTrue(rows().get(0).isChecked());
        // The summary marks done rows with ✓ and open rows with □; startsWith is used because the
        // total line follows.
        assertTrue(prefs().getString("list", "").startsWith("✓ Milk  ·  2 × 1.50 = 3.00\n□ Tea\n"));
    }

    @Test public void deletesAHeldRowOnlyOnDelete() throws Exception {
        open(TWO);
        rows().get(1).performLongClick();
        // The negative button keeps the row, so both rows remain.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, stored().length());
        rows().get(0).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Milk  ·  2 × 1.50 = 3.00", shadowOf(d).getMessage().toString());
        assertEquals("Delete", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("[[\"Tea\",1,0,false]]", stored().toString());
        assertEquals(1, rows().size());
    }

    @Test public void sharesTheSummary() {
        Main m = open(TWO);
        click(view("Share list"));
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text matches the summary format: a mark per row, then the total line.
        assertEquals("□ Milk  ·  2 × 1.50 = 3.00\n□ Tea\nTotal   3.00", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void widgetShowsTheSummaryAndOpensMain() {
        AppWidgetManager wm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(wm).createWidget(Main.Widget.class, R.layout.list);
        TextView w = (TextView) shadowOf(wm).getViewFor(id);
        // Before any open the widget shows only the title and ＋.
        assertEquals("Rumbly\n＋", w.getText().toString());
        open(TWO);
        w = (TextView) shadowOf(wm).getViewFor(id);
        // Opening Main refreshes the widget with the title and the stored summary.
        assertEquals("Rumbly\n" + prefs().getString("list", null), w.getText().toString());
        click(w);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
    }

    @Test public void speaksSpanishAndCatalan() {
        String[][] words = {{"es", "Nota, tarea o producto", "Cantidad", "Precio unitario", "Añadir", "Compartir lista", "Mantén pulsada una fila para eliminarla."},
            {"ca", "Nota, tasca o producte", "Quantitat", "Preu unitari", "Afegeix", "Comparteix la llista", "Mantén premuda una fila per eliminar-la."}};
        for (String[] w : words) {
            // The locale is switched before each open, so the new activity loads that language's
            // strings for indexes 1 to 6.
            RuntimeEnvironment.setQualifiers(w[0]);
            open(TWO);
            for (int i = 1; i < 7; i++) view(w[i]);
        }
    }

    @Test public void asksToTapAgainAfterAGrantedPermission() {
        Main m = open("[]");
        // With request code 44, a result of -1 (denied) shows no toast, while 0 (granted) asks the
        // user to tap again.
        m.onRequestPermissionsResult(44, new String[] {"android.permission.CAMERA"}, new int[] {-1});
        assertNull(ShadowToast.getLatestToast());
        m.onRequestPermissionsResult(44, new String[] {"android.permission.CAMERA"}, new int[] {0});
        assertEquals("Permission granted. Tap again.", ShadowToast.getTextOfLatestToast());
    }
}

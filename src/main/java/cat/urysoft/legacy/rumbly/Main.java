/*
 * A one-screen list of notes, tasks or products with optional quantity and unit price, plus a
 * home-screen widget that shows it. Rows are kept in the "local" preferences under "rows" as a
 * JSON array, each row being [name, quantity, unit price, done]. main() reads them, builds the
 * form and one checkbox per row, sums a total, stores a plain-text summary under "list" and
 * refreshes the widgets. Every edit goes through save(), which stores the rows and recreates the
 * activity, so the whole screen is rebuilt from storage each time.
 */
package cat.urysoft.legacy.rumbly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;

public class Main extends Activity {
    /**
     * box is the column that every view helper appends to, so it must exist before any helper
     * runs; rows is loaded by main() and changed in place by the row handlers before save().
     */
    LinearLayout box; EditText item, qty, price; SharedPreferences prefs; JSONArray rows;
    int accent = Color.parseColor("#226a52");

    /**
     * Chooses by the device language code: "es" gives Spanish, "ca" gives Catalan, and any other
     * language gives English.
     */
    String tr(String es, String ca, String en) { String l = Locale.getDefault().getLanguage(); return l.equals("es") ? es : l.equals("ca") ? ca : en; }

    static public class Widget extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.list);
            // Shows the summary that main() last saved, or "＋" if nothing has been saved yet.
            v.setTextViewText(R.id.list, "Rumbly\n" + c.getSharedPreferences("local",Context.MODE_PRIVATE).getString("list", "＋"));
            v.setOnClickPendingIntent(R.id.list, PendingIntent.getActivity(c,0,new Intent(c,Main.class),PendingIntent.FLAG_IMMUTABLE));
            m.updateAppWidget(ids,v);
        }
    }

    /**
     * dp scales by screen density, so dp(9) at density 2.0 gives 18 pixels. text, input and button
     * append to box, so the screen order is the order of the calls. open shows a toast instead of
     * failing when no activity can handle the intent. After a granted permission the user is only
     * asked to tap again; nothing is retried.
     */
    int dp(int x){return Math.round(x*getResources().getDisplayMetrics().density);} void msg(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();} void open(Intent i){try{startActivity(i);}catch(Exception e){msg(tr("No disponible","No disponible","Unavailable"));}} void share(String s){open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,s),null));}void copy(String s){getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Rumbly",s));}TextView text(String s){TextView t=new TextView(this);t.setTextSize(17);t.setTextColor(0xff263341);t.setText(s);t.setPadding(0,dp(9),0,dp(9));box.addView(t);return t;}EditText input(String h){EditText e=new EditText(this);e.setHint(h);e.setTextSize(19);e.setMinHeight(dp(54));box.addView(e);return e;}Button button(String s,Runnable r){Button b=new Button(this);b.setAllCaps(false);b.setTextSize(17);b.setTextColor(Color.WHITE);b.setText(s);b.setOnClickListener(v->r.run());GradientDrawable d=new GradientDrawable();d.setColor(accent);d.setCornerRadius(dp(9));b.setBackground(d);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.topMargin=dp(9);b.setMinHeight(dp(52));b.setPadding(dp(10),dp(10),dp(10),dp(10));box.addView(b,p);return b;}void pick(String t,boolean m){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(t).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,m),11);}boolean permission(String p){if(checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED)return true;requestPermissions(new String[]{p},44);return false;}@Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r);if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)msg(tr("Permiso concedido. Pulsa de nuevo.","Permís concedit. Torna a prémer.","Permission granted. Tap again."));}
/**
 * prefs and box are set before main() runs, because main() reads rows and its helpers add views to
 * box. The insets listener pads the scroll view so content stays clear of the system bars.
 */
@Override public void onCreate(Bundle b){super.onCreate(b);prefs=getSharedPreferences("local",MODE_PRIVATE);ScrollView sv=new ScrollView(this);sv.setFillViewport(true);sv.setBackgroundColor(0xfff5f7fb);box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);sv.addView(box);sv.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});box.setPadding(dp(18),dp(18),dp(18),dp(32));setContentView(sv);TextView title=text("  Rumbly");title.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);Drawable d=getDrawable(R.drawable.icon);d.setBounds(0,0,dp(42),dp(42));title.setCompoundDrawables(d,null,null,null);title.setGravity(Gravity.CENTER_VERTICAL);title.setTextSize(26);title.setTypeface(Typeface.DEFAULT_BOLD);title.setTextColor(accent);main();}

    void main(){
        // If the stored JSON is missing or malformed, the list starts empty instead of crashing.
        try{rows=new JSONArray(prefs.getString("rows","[]"));}catch(Exception e){rows=new JSONArray();}
        item=input(tr("Nota, tarea o producto","Nota, tasca o producte","Note, task or product"));qty=input(tr("Cantidad","Quantitat","Quantity"));price=input(tr("Precio unitario","Preu unitari","Unit price"));qty.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);price.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // An empty name is ignored. A blank quantity counts as 1 and a blank price as 0; a
        // quantity of 0 or less, a negative price or an unparsable entry only shows a toast.
        button(tr("Añadir","Afegeix","Add"),()->{String name=item.getText().toString().trim();if(name.isEmpty())return;try{double q=number(qty,1),p=number(price,0);if(q<=0||p<0)throw new Exception();rows.put(new JSONArray().put(name).put(q).put(p).put(false));save();}catch(Exception e){msg(tr("Revisa los números","Revisa els números","Check numbers"));}});
        StringBuilder list=new StringBuilder();double total=0;
        // The subtotal is quantity × price, so 2 at 1.5 shows "· 2 × 1.50 = 3.00". With no price,
        // a quantity is shown only if it isn't 1. at keeps this row's index for deletion, which
        // stays valid because save() rebuilds the screen.
        for(int i=0;i<rows.length();i++){JSONArray r=rows.optJSONArray(i);double s=r.optDouble(1)*r.optDouble(2);total+=s;String line=r.optString(0)+(s>0?"  ·  "+r.opt(1)+" × "+String.format("%.2f",r.optDouble(2))+" = "+String.format("%.2f",s):(r.optDouble(1)!=1?" × "+r.opt(1):""));CheckBox c=new CheckBox(this);c.setTextSize(19);c.setMinHeight(dp(52));c.setText(line);c.setChecked(r.optBoolean(3));c.setOnCheckedChangeListener((v,done)->{try{r.put(3,done);save();}catch(Exception e){}});int at=i;c.setOnLongClickListener(v->{new AlertDialog.Builder(this).setMessage(line).setPositiveButton(tr("Eliminar","Elimina","Delete"),(d,w)->{rows.remove(at);save();}).setNegativeButton(android.R.string.cancel,null).show();return true;});box.addView(c);list.append(c.isChecked()?"✓ ":"□ ").append(line).append("\n");}
        // The widgets are refreshed by calling onUpdate directly with every placed widget id, so
        // they show the summary just stored.
        String grand="Total   "+String.format("%.2f",total);text(grand).setTextSize(24);list.append(grand);prefs.edit().putString("list",list.toString()).apply();AppWidgetManager wm=AppWidgetManager.getInstance(this);new Widget().onUpdate(this,wm,wm.getAppWidgetIds(new ComponentName(this,Widget.class)));button(tr("Compartir lista","Comparteix la llista","Share list"),()->share(list.toString()));text(tr("Mantén pulsada una fila para eliminarla.","Mantén premuda una fila per eliminar-la.","Hold a row to delete it."));
    }
    /**
     * A comma is read as a decimal point, so "1,5" gives 1.5. A parse error is thrown to the Add
     * handler, which shows a toast.
     */
    double number(EditText e,double d){if(e.length()==0)return d;return Double.parseDouble(e.getText().toString().replace(',','.'));}void save(){prefs.edit().putString("rows",rows.toString()).apply();recreate();}
}

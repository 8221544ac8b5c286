/*
 * The start: plays the host's part (Android, here Robolectric on SDK 35) and the page's part (the
 * web page that is not in this code) around the real MainActivity, bridge, plugins, receivers,
 * services and widgets. It reads steps from the file named by -Dsteps, one a line, and prints
 * what the app's code did with each. Run it with start/run STEPS-FILE; the README lists the steps.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import com.getcapacitor.MessageHandler;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Page shadow replaces every WebView's shadow. The qualifiers give a 400 by 800 dp screen at
 * xhdpi, a density of 2, so widgets() divides pixel sizes by 2 to report dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class, instrumentedPackages = "com.solvilio.prayer", qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /** The web view's shadow, which also keeps every script the app runs in the page. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    /**
     * Holds the scripts the app ran since the last settle round. settle prints and clears them
     * every round, and a non-empty list counts as activity.
     */
    static final List<String> scripts = new ArrayList<>();
    /**
     * Holds the callback of the latest script and is replaced on every call. The back step clears
     * it first, so a non-null value afterwards means back ran a script.
     */
    static ValueCallback<String> answer;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // super keeps ShadowWebView's own handling of the call before the script is recorded.
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      answer = callback;
    }
  }

  /** The device's MediaStore: each inserted row is a real file under target/, at its RELATIVE_PATH and DISPLAY_NAME. */
  public static class Media extends ContentProvider {
    static final List<File> rows = new ArrayList<>();
    /**
     * Counts the rows that settle has already reported as saved.
     */
    static int shown;

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // RELATIVE_PATH and DISPLAY_NAME come from the app's ContentValues, so a row for Download/
      // named a.wav lands at target/Download/a.wav.
      File file = new File(new File("target", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
          values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
      file.getParentFile().mkdirs();
      FileOutputStream out;
      try {
        out = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
        // If the file cannot be opened, the insert returns null and no row is recorded.
        return null;
      }
      // Row ids are 1-based positions in rows: the first insert gets id 1, and delete maps an id
      // back to index id - 1.
      rows.add(file);
      // The row's output stream (the resolver's openOutputStream) writes the real file.
      Uri row = ContentUris.withAppendedId(uri, rows.size());
      shadowOf(getContext().getContentResolver()).registerOutputStream(row, out);
      return row;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
      // Reports 1 when the file behind the row was deleted, otherwise 0.
      return rows.get((int) ContentUris.parseId(uri) - 1).delete() ? 1 : 0;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      // No rows can be read back: query returns no cursor and update changes nothing.
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
      return 0;
    }
  }

  static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");
  Application app;
  /**
   * Keeps the open activities in launch order; the last entry is the front screen.
   */
  final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  /**
   * Keeps one live controller per service class name, so a second start reuses it and only
   * delivers another start command.
   */
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Holds the widget ids from the last widgets step, keyed by provider class name without the
   * package, for the tap WIDGET step.
   */
  final Map<String, Integer> widgetIds = new HashMap<>();
  /**
   * Counter behind each call step's callbackId: the first call sends "1".
   */
  int callbacks;

  @Test
  public void run() throws Exception {
    // The default zone is set to Cairo so that any formatting using the JVM default agrees with
    // the step times.
    TimeZone.setDefault(CAIRO);
    List<String> steps = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("steps"))));
    // Blank lines and lines starting with # are dropped first, so a comment line above a leading
    // time step does not hide it.
    steps.removeIf(line -> line.isBlank() || line.startsWith("#"));
    // The device's clock starts at the real time, or at a first time step, since it only goes forward.
    if (!steps.isEmpty() && steps.get(0).startsWith("time ")) {
      System.out.println("> " + steps.get(0));
      step(steps.remove(0));
    } else {
      SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }
    app = RuntimeEnvironment.getApplication();
    // start/run is the development run: the app is a debuggable build, as Android's debug build type makes it.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // Registers Media under MediaStore.AUTHORITY, so the app's MediaStore inserts land in Media.
    Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    // Reports a current WebView package, with the name and version set above, to any code that
    // asks for one.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A rotation vector sensor must exist for the sensor step's getDefaultSensor to find one.
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    // The stand-in media decoder learns each source's real length from its WAV data.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      String s = ReflectionHelpers.getField(source, "dataSource");
      try (InputStream in = open(s); AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
        // The length in ms is frames times 1000 over the frame rate; for example, 96000 frames at
        // 48000 Hz gives 2000 ms. Any source that cannot be read as audio gets null.
        return new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 0);
      } catch (Exception e) {
        return null;
      }
    });
    // The app starts from a launcher intent, and every later step is followed by settle, so its
    // output shows what that step caused.
    launch(new Intent(Intent.ACTION_MAIN).setClass(app, com.solvilio.prayer.MainActivity.class));
    settle();
    for (String line : steps) {
      System.out.println("> " + line);
      step(line);
      settle();
    }
  }

  InputStream open(String s) throws Exception {
    if (s.startsWith("android.resource://")) {
      // For android.resource URIs the last path segment is parsed as a raw resource id.
      return app.getResources().openRawResource(Integer.parseInt(s.substring(s.lastIndexOf('/') + 1)));
    }
    // Absolute paths are read as files, and anything else is opened as a URL.
    return s.startsWith("/") ? new FileInputStream(s) : new URL(s).openStream();
  }

  void step(String step) throws Exception {
    String line = step.trim();
    // Words are split on whitespace. Steps that take free text (call, click, and tap with a title)
    // reread line for the rest.
    String[] w = line.split("\\s+");
    switch (w[0]) {
      case "call": {
        String[] name = w[1].split("\\.");
        // Splitting into at most three parts keeps any spaces inside the options JSON. For
        // example, call MihrabWidget.setWird {"pct":40} sends pluginId MihrabWidget, methodName
        // setWird and those options.
        String[] parts = line.split("\\s+", 3);
        String options = parts.length > 2 ? parts[2] : "{}";
        JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbacks))
            .put("pluginId", name[0]).put("methodName", name[1]).put("options", new JSONObject(options));
        WebView web = main().getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        break;
      }
      case "intent":
        launch(new Intent(app, com.solvilio.prayer.MainActivity.class).putExtra("screen", w[1]));
        break;
      case "back": {
        Activity front = front();
        // Cleared so that only a script run by this back press can be answered below.
        Page.answer = null;
        front.onBackPressed();
        settle();
        // The page answers window.MihrabBack: "true" when it closed something of its own.
        if (Page.answer != null) Page.answer.onReceiveValue(w.length > 1 ? w[1] : "false");
        settle();
        // screens is checked first, so a back that closed the last activity prints none instead of
        // reading an empty list.
        System.out.println("  front: " + (screens.isEmpty() ? "none (app closed)" : front().getClass().getSimpleName()));
        break;
      }
      case "grant":
        for (int i = 1; i < w.length; i++) {
          // The shadow keeps the exact-alarm ability apart from granted permissions, so
          // SCHEDULE_EXACT_ALARM also switches that ability on.
          if (w[i].equals("SCHEDULE_EXACT_ALARM")) ShadowAlarmManager.setCanScheduleExactAlarms(true);
          // Bare names get the android.permission. prefix, and names containing a dot are taken as
          // full names.
          shadowOf(app).grantPermissions(w[i].contains(".") ? w[i] : "android.permission." + w[i]);
        }
        break;
      case "time": {
        // Times are written as yyyy-MM-dd'T'HH:mm in Cairo time.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        f.setTimeZone(CAIRO);
        moveClock(f.parse(w[1]).getTime());
        break;
      }
      case "location": {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(w[1]));
        l.setLongitude(Double.parseDouble(w[2]));
        l.setAccuracy(10);
        // The fourth word is the fix time in epoch ms, and the accuracy is always 10 m.
        l.setTime(Long.parseLong(w[3]));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        break;
      }
      case "sensor": {
        SensorManager sm = app.getSystemService(SensorManager.class);
        // The array holds at least four values. The fourth defaults to 1 and is overwritten when a
        // fourth number is given.
        float[] values = new float[Math.max(4, w.length - 1)];
        values[3] = 1;
        for (int i = 1; i < w.length; i++) values[i - 1] = Float.parseFloat(w[i]);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        break;
      }
      case "ringer":
        app.getSystemService(AudioManager.class).setRingerMode(w[1].equals("silent") ? AudioManager.RINGER_MODE_SILENT
            : w[1].equals("vibrate") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
        break;
      case "alarms":
        List<ShadowAlarmManager.ScheduledAlarm> all = new ArrayList<>(alarms().getScheduledAlarms());
        // Alarms are sorted in ScheduledAlarm's natural order. Listener alarms, which have no
        // PendingIntent, print - and id=-1.
        all.sort(null);
        for (ShadowAlarmManager.ScheduledAlarm a : all) {
          Intent i = a.operation == null ? new Intent("listener") : shadowOf(a.operation).getSavedIntent();
          System.out.println("  alarm " + (a.operation == null ? "-" : shadowOf(a.operation).getRequestCode())
              + " " + i.getAction() + " id=" + i.getIntExtra("id", -1) + " at " + cairo(a.getTriggerAtMs()));
        }
        break;
      case "fire": {
        ShadowAlarmManager.ScheduledAlarm hit = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
          // Takes the first scheduled alarm with the given request code, skipping listener alarms.
          if (hit == null && a.operation != null && shadowOf(a.operation).getRequestCode() == Integer.parseInt(w[1])) hit = a;
        }
        if (hit == null) {
          System.out.println("  no alarm " + w[1]);
          break;
        }
        // If the trigger time has already passed, the clock stays where it is and moveClock says
        // so, but the alarm is still fired.
        moveClock(hit.getTriggerAtMs());
        // What was already due by the new time runs before the alarm is delivered.
        settle();
        alarms().fireAlarm(hit);
        break;
      }
      case "broadcast":
        app.sendBroadcast(new Intent(w[1]));
        break;
      case "notices":
        for (StatusBarNotification s : notifications().getActiveNotifications()) {
          Notification n = s.getNotification();
          List<String> actions = new ArrayList<>();
          // Action titles are listed so that a later tap ID TITLE step can name one.
          if (n.actions != null) for (Notification.Action a : n.actions) actions.add(String.valueOf(a.title));
          System.out.println("  notice " + s.getId() + " [" + n.getChannelId() + "] "
              + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
              + " actions=" + actions + (n.fullScreenIntent == null ? ""
                  : " fullScreen=" + shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getShortClassName()));
        }
        break;
      case "tap": {
        // tap WIDGET: the placed widget's click intent.
        if (!w[1].matches("\\d+")) {
          Integer widget = widgetIds.get(w[1]);
          View root = widget == null ? null : shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
          // With null text, find returns the first view in the widget that has a click listener.
          View hit = root == null ? null : find(root, null);
          if (hit == null) System.out.println("  no widget " + w[1]);
          else hit.performClick();
          break;
        }
        Notification n = null;
        for (StatusBarNotification s : notifications().getActiveNotifications()) if (s.getId() == Integer.parseInt(w[1])) n = s.getNotification();
        if (n == null) {
          System.out.println("  no notice " + w[1]);
          break;
        }
        // tap ID: the notice itself; tap ID TITLE: one of its buttons; tap ID full: the full-screen intent.
        PendingIntent pi = n.contentIntent;
        if (w.length > 2 && w[2].equals("full")) pi = n.fullScreenIntent;
        else if (w.length > 2) for (Notification.Action a : n.actions) if (line.endsWith(" " + a.title)) pi = a.actionIntent;
        pi.send();
        break;
      }
      case "click": {
        // Everything after click is the text, so labels with spaces work. find compares it
        // exactly, unlike findViewsWithText.
        String text = line.split("\\s+", 2)[1];
        View hit = find(front().getWindow().getDecorView(), text);
        if (hit == null) System.out.println("  no view " + text);
        else hit.performClick();
        break;
      }
      case "widgets":
        widgets(new File(w[1]));
        break;
      case "shot": {
        View root = front().getWindow().getDecorView();
        // The shot is drawn at the decor view's current laid-out size.
        System.out.println("  " + png(root, root.getWidth(), root.getHeight(), new File(w[1])));
        break;
      }
      default:
        System.out.println("  unknown step");
    }
  }

  /**
   * Places one widget for each receiver that declares appwidget provider metadata, numbering them
   * from 1 on every call. It prints each widget's visible texts and saves its picture as NAME.png
   * in dir.
   */
  void widgets(File dir) throws Exception {
    dir.mkdirs();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    float density = app.getResources().getDisplayMetrics().density;
    int id = 0;
    for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
      if (r.metaData == null || !r.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) continue;
      // The launcher places the widget at its provider info's minimum size and asks for an update.
      XmlResourceParser info = app.getResources().getXml(r.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
      while (info.next() != XmlResourceParser.START_TAG) continue;
      TypedArray size = app.getResources().obtainAttributes(info,
          new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
      // Sizes are read in pixels, 0 when absent, and turned back into dp; for example, 110dp at
      // density 2 is 220 px and is reported as 110.
      int wPx = size.getDimensionPixelSize(0, 0), hPx = size.getDimensionPixelSize(1, 0);
      size.recycle();
      Bundle options = new Bundle();
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Math.round(wPx / density));
      // Minimum and maximum are set equal, so the provider sees one fixed size.
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, Math.round(wPx / density));
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Math.round(hPx / density));
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, Math.round(hPx / density));
      ComponentName provider = new ComponentName(app, r.name);
      ReflectionHelpers.callInstanceMethod(shadowOf(manager), "bindAppWidgetId",
          ReflectionHelpers.ClassParameter.from(int.class, ++id),
          ReflectionHelpers.ClassParameter.from(ComponentName.class, provider),
          ReflectionHelpers.ClassParameter.from(Bundle.class, options));
      app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
      settle();
      View view = shadowOf(manager).getViewFor(id);
      // The short class name of a provider in the app's package starts with a dot, which is
      // dropped, so .PrayerWidget becomes PrayerWidget.
      String name = provider.getShortClassName().substring(1);
      widgetIds.put(name, id);
      System.out.println("  widget " + name + " " + Math.round(wPx / density) + "x" + Math.round(hPx / density) + "dp "
          + (view == null ? "not painted" : texts(view, new ArrayList<>()) + " " + png(view, wPx, hPx, new File(dir, name + ".png"))));
    }
  }

  static List<String> texts(View v, List<String> out) {
    // Only the view's own visibility is checked, and empty texts are skipped.
    if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
      out.add(((TextView) v).getText().toString());
    }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  /** The first view, depth first, whose text is TEXT, or with TEXT null the first that takes clicks. */
  static View find(View v, String text) {
    // The text must equal TEXT exactly, and the search stops at the first match in child order.
    if (text == null ? v.hasOnClickListeners() : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View hit = find(((ViewGroup) v).getChildAt(i), text);
        if (hit != null) return hit;
      }
    }
    return null;
  }

  static String png(View view, int w, int h, File file) throws Exception {
    // Measuring exactly and laying out at 0,0 gives a size to a view that was never attached to a
    // window, such as a widget's view.
    view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, w, h);
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  /** Runs the loopers and plays the system's part until the app is quiet, printing what it did. */
  void settle() throws Exception {
    // At most 20 rounds run, so an app that keeps itself busy hands control back to the next step
    // instead of looping forever.
    for (int round = 0; round < 20; round++) {
      boolean busy = false;
      shadowOf(Looper.getMainLooper()).idle();
      for (Looper l : ShadowLooper.getAllLoopers()) {
        // Background loopers with live threads are idled too, then the main looper again to run
        // what they posted back.
        if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
      for (String s : new ArrayList<>(Page.scripts)) System.out.println("  page: " + s);
      // Scripts, and the service, activity and finishing cases below, mark the round busy. Saved
      // files and looper work alone do not.
      busy |= !Page.scripts.isEmpty();
      Page.scripts.clear();
      for (; Media.shown < Media.rows.size(); Media.shown++) {
        File f = Media.rows.get(Media.shown);
        System.out.println("  saved " + f.getPath() + " " + f.length() + " bytes");
      }
      Intent i;
      while ((i = shadowOf(app).getNextStartedService()) != null) {
        busy = true;
        String name = i.getComponent().getClassName();
        System.out.println("  service start " + name.substring(name.lastIndexOf('.') + 1) + extras(i));
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
          s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
          services.put(name, s);
        }
        // startCommand gets the current number of live services as its start id.
        s.withIntent(i).startCommand(0, services.size());
      }
      while ((i = shadowOf(app).getNextStoppedService()) != null) {
        busy = true;
        // Services stopped by the app, and those below that stopped themselves, are destroyed and
        // forgotten.
        stopService(i.getComponent().getClassName());
      }
      for (String name : new ArrayList<>(services.keySet())) {
        if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
          busy = true;
          stopService(name);
        }
      }
      while ((i = shadowOf(app).getNextStartedActivity()) != null) {
        busy = true;
        // The app's own activities are launched, and a permission request is answered from the
        // current grants. Any other intent, such as a settings screen, is only printed.
        if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) launch(i);
        else if (PERMISSIONS.equals(i.getAction())) answer(i);
        else System.out.println("  opens " + i.getAction() + " " + (i.getData() == null ? "" : i.getData()) + extras(i));
      }
      for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
        if (c.get().isFinishing()) {
          busy = true;
          screens.remove(c);
          // Finishing activities are taken through pause, stop and destroy and dropped from
          // screens.
          c.pause().stop().destroy();
          System.out.println("  closed " + c.get().getClass().getSimpleName());
        }
      }
      // A round with nothing new ends settling.
      if (!busy) return;
    }
  }

  /**
   * The intent action the platform uses to ask for runtime permissions; answer derives the extra
   * names from it.
   */
  static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

  /** The system's permission dialog answers with what the user has granted (grant steps). */
  void answer(Intent ask) {
    // Replacing action with extra gives android.content.pm.extra.REQUEST_PERMISSIONS_NAMES, and
    // the suffix _RESULTS gives the extra for the answer.
    String[] names = ask.getStringArrayExtra(PERMISSIONS.replace("action", "extra") + "_NAMES");
    int[] results = new int[names.length];
    // Each result is the current check: 0 for granted, -1 for denied.
    for (int k = 0; k < results.length; k++) results[k] = app.checkSelfPermission(names[k]);
    System.out.println("  asks " + Arrays.toString(names) + " -> " + Arrays.toString(results));
    // The result goes to the front activity, which is taken to be the one that asked.
    shadowOf(front()).receiveResult(ask, Activity.RESULT_OK, new Intent()
        .putExtra(PERMISSIONS.replace("action", "extra") + "_NAMES", names)
        .putExtra(PERMISSIONS.replace("action", "extra") + "_RESULTS", results));
  }

  void stopService(String name) {
    ServiceController<? extends Service> s = services.remove(name);
    if (s != null) s.destroy();
    // The stop is printed even for a service that was never started here.
    System.out.println("  service stop " + name.substring(name.lastIndexOf('.') + 1));
  }

  void launch(Intent i) throws Exception {
    String name = i.getComponent().getClassName();
    ActivityController<? extends Activity> open = null;
    for (ActivityController<? extends Activity> c : screens) {
      // The last open, not finishing instance of the class is the one used.
      if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) open = c;
    }
    // CLEAR_TOP finishes an open standard-mode activity and creates it anew with the intent.
    if (open != null && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
        && app.getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
      open.get().finish();
      open = null;
    }
    if (open != null) {
      // Without CLEAR_TOP on a standard activity, an open instance receives the intent through
      // onNewIntent instead of a second copy being made.
      open.newIntent(i);
      System.out.println("  new intent to " + open.get().getClass().getSimpleName() + extras(i));
    } else {
      screens.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), i).setup());
      System.out.println("  shows " + name.substring(name.lastIndexOf('.') + 1) + extras(i));
    }
    // MainActivity routes a screen extra 450 ms after a launch or a new intent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
  }

  static String extras(Intent i) {
    Bundle b = i.getExtras();
    if (b == null) return "";
    StringBuilder s = new StringBuilder();
    // Keys are shortened to what follows their last dot, so android.intent.extra.TEXT prints as
    // TEXT.
    for (String k : b.keySet()) s.append(' ').append(k.substring(k.lastIndexOf('.') + 1)).append('=').append(b.get(k));
    return s.toString();
  }

  void moveClock(long to) {
    // The app's clock (System.currentTimeMillis in its instrumented classes) is Robolectric's.
    System.out.println(SystemClock.setCurrentTimeMillis(to) ? "  now " + cairo(to) : "  the clock only goes forward");
  }

  static String cairo(long millis) {
    // Seconds are included so that alarm times print exactly.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    f.setTimeZone(CAIRO);
    return f.format(millis);
  }

  com.solvilio.prayer.MainActivity main() {
    return (com.solvilio.prayer.MainActivity) controller(com.solvilio.prayer.MainActivity.class).get();
  }

  ActivityController<? extends Activity> controller(Class<?> type) {
    // Returns the first open activity of the type, and throws when none is open.
    for (ActivityController<? extends Activity> c : screens) if (type.isInstance(c.get())) return c;
    throw new IllegalStateException(type.getSimpleName() + " is not open");
  }

  Activity front() {
    // Throws when no activity is open.
    return screens.get(screens.size() - 1).get();
  }

  ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  org.robolectric.shadows.ShadowNotificationManager notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class));
  }
}

/*
 * Shows the fullscreen call for one prayer index. onCreate reads the index and test flag from the
 * intent and then either closes at once for the dismiss action or puts the window above the lock
 * screen, builds the view tree in code, starts the adhan service and starts a count-down. The
 * count-down text and the hairline stem are fields shared between build() and the timer, so each
 * tick can update the screen. Every exit path goes through close(): the done button, back, the
 * dismiss action and the timer's end. close() cancels the timer, removes the notification, stops
 * the audio service and finishes the task. Both the layout and the permission note depend on
 * PrayerTakeover.canTakeOver.
 */
package com.solvilio.prayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * The branded fullscreen call — the lock-screen takeover.
 *
 * <p>When the app may not use full-screen intents, the screen shows a note and a button
 * leading to the matching system setting.
 */
public class PrayerScreenActivity extends Activity {
  /**
   * This action is set on the intent behind the notification's close button; onCreate checks for
   * it before building any UI.
   */
  static final String ACTION_DISMISS = "com.solvilio.prayer.takeover.DISMISS";
  private static final String EXTRA_INDEX = "index";
  private static final String EXTRA_TEST = "test";

  // Page palette.
  private static final int BG = Color.parseColor("#06110d");
  private static final int CREAM = Color.parseColor("#f2ead9");
  private static final int GOLD = Color.parseColor("#c9a55c");
  private static final int GOLD_HI = Color.parseColor("#e2c489");
  private static final int MUTED = Color.parseColor("#94f2ead9");

  private int index;
  private boolean test;
  private CountDownTimer timer;
  private TextView countdown;
  private View trackFill;

  /**
   * Builds the launch intent PrayerTakeover wraps in its PendingIntents. NEW_TASK is needed to
   * start an activity from a non-activity context, and CLEAR_TOP clears anything above an existing
   * instance in its task.
   */
  static Intent intent(Context context, int index, boolean test) {
    return new Intent(context, PrayerScreenActivity.class)
      .putExtra(EXTRA_INDEX, index)
      .putExtra(EXTRA_TEST, test)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The index is read before the dismiss check because close() needs it to cancel the right
    // notification; a missing extra falls back to 0.
    index = getIntent().getIntExtra(EXTRA_INDEX, 0);
    test = getIntent().getBooleanExtra(EXTRA_TEST, false);

    if (ACTION_DISMISS.equals(getIntent().getAction())) {
      close();
      return;
    }

    // Show above the keyguard and wake the screen.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
    // Keeps the display from timing out while this window is showing the count-down.
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // The view tree must exist before the timer starts, since onTick writes into the text and stem
    // that build() assigns.
    setContentView(build());
    startAdhan();
    startCountdown();
  }

  // -- Layout ---------------------------------------------------------------

  private View build() {
    // The root holds a fixed-size stage in the centre and, at the bottom, either a short note or
    // the permission block. The stage stacks the arch view under the content column, and both fill
    // it.
    FrameLayout root = new FrameLayout(this);
    root.setBackground(radial());

    // The arch itself.
    FrameLayout stage = new FrameLayout(this);
    View arch = new MihrabWindow(this);
    stage.addView(arch, matchParent());

    // Content column: eyebrow at the top, the call in the middle between weighted spacers,
    // the dismiss button at the bottom.
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    int inset = dp(30);
    column.setPadding(inset, dp(86), inset, dp(36));

    TextView eyebrow = text("حان وقت الصلاة", 11.5f, GOLD);
    eyebrow.setLetterSpacing(0.14f);
    column.addView(eyebrow);
    // Equal weight-1 spacers above and below the centre group split the leftover height, so the
    // group sits midway between the eyebrow and the button.
    column.addView(spacer(1f));

    LinearLayout center = new LinearLayout(this);
    center.setOrientation(LinearLayout.VERTICAL);
    center.setGravity(Gravity.CENTER_HORIZONTAL);

    // Expects an index inside NAMES; the route through PrayerTakeover.show rejects indexes outside
    // PrayerAlarm.IDS before this intent is built.
    TextView name = text(PrayerAlarm.NAMES[index], 56f, CREAM);
    name.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    center.addView(name);

    TextView takbir = text("اللهُ أكبر", 22f, GOLD);
    takbir.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
    center.addView(takbir, margin(wrap(), 0, dp(6), 0, 0));

    if (test) {
      TextView tag = text("اختبار", 12f, MUTED);
      center.addView(tag, margin(wrap(), 0, dp(8), 0, 0));
    }

    // The count-down until the call closes itself.
    countdown = text(clock(PrayerTakeover.countdownMs()), 40f, CREAM);
    countdown.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    countdown.setLetterSpacing(0.06f);
    // The initial text already shows the full count, e.g. 180000 ms reads ٣:٠٠, before the first
    // tick.
    center.addView(countdown, margin(wrap(), 0, dp(26), 0, 0));

    // A hairline that drains with the count.
    LinearLayout fillHolder = new LinearLayout(this);
    fillHolder.setOrientation(LinearLayout.HORIZONTAL);
    // The track is the gold colour at a low alpha (0x2b); its only child, the stem, starts at
    // weight 1.
    fillHolder.setBackgroundColor(Color.parseColor("#2bc9a55c"));
    View stem = new View(this);
    stem.setBackgroundColor(GOLD);
    fillHolder.addView(stem, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    // Kept as a field so each timer tick can change the stem's weight.
    trackFill = stem;
    center.addView(fillHolder, margin(
      new LinearLayout.LayoutParams(dp(168), dp(1)),
      0, dp(16), 0, 0
    ));
    column.addView(center);

    column.addView(spacer(1f));

    Button done = new Button(this);
    done.setText("تم");
    done.setTextSize(15.5f);
    done.setTextColor(CREAM);
    done.setAllCaps(false);
    done.setLetterSpacing(0.12f);
    done.setStateListAnimator(null);
    // 27dp corners on a 54dp-tall button give fully rounded ends.
    done.setBackground(outline(dp(27)));
    done.setOnClickListener(v -> close());
    column.addView(done, new LinearLayout.LayoutParams(dp(214), dp(54)));

    stage.addView(column, matchParent());

    // Size the arch to the screen, leaving more room below when the permission block shows.
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    // For example, a 1080 by 2340 px screen at density 3 gives a width of min(1080 − 204, 1032) =
    // 876 px. With the grant the height is min(2340 − 528, 2100) = 1812 px; without it, the height
    // is min(2340 − 900, 1860) = 1440 px, leaving room for the permission block.
    int archWidth = Math.min(screenWidth - dp(68), dp(344));
    int archHeight;
    if (PrayerTakeover.canTakeOver(this)) {
      archHeight = Math.min(screenHeight - dp(176), dp(700));
    } else {
      archHeight = Math.min(screenHeight - dp(300), dp(620));
    }
    root.addView(stage, new FrameLayout.LayoutParams(archWidth, archHeight, Gravity.CENTER));

    // The same check picks what sits at the bottom of the root: a one-line note when the grant is
    // present, otherwise the permission block.
    if (PrayerTakeover.canTakeOver(this)) {
      TextView under = text("بعدها الشاشة تقفل لوحدها", 11f, MUTED);
      under.setLetterSpacing(0.08f);
      root.addView(under, margin(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
      ), 0, 0, 0, dp(30)));
    } else {
      // Without the grant, explain why and offer the setting. This block is outside the
      // column so it does not steal height from the arch above.
      root.addView(
        permissionBlock(),
        margin(
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
          ),
          dp(24), 0, dp(24), dp(22)
        )
      );
    }

    return root;
  }

  /**
   * Stacks an explanatory note above a button that opens the full-screen-intent setting; build()
   * adds it only when canTakeOver is false.
   */
  private View permissionBlock() {
    LinearLayout block = new LinearLayout(this);
    block.setOrientation(LinearLayout.VERTICAL);
    block.setGravity(Gravity.CENTER_HORIZONTAL);

    TextView note = text(
      "الشاشة دي ما ظهرتش لوحدها، لأن أندرويد مش بيسمح بالشاشة الكاملة غير لما تسمح لمحراب من إعدادات الجهاز. لو سمحت، هتفتح لوحدها مع كل صلاة.",
      12f,
      MUTED
    );
    note.setGravity(Gravity.CENTER);
    note.setLineSpacing(dp(4), 1f);
    block.addView(note);

    Button allow = new Button(this);
    allow.setText("اسمح بالشاشة الكاملة");
    allow.setTextSize(14f);
    allow.setAllCaps(false);
    allow.setTextColor(GOLD);
    allow.setStateListAnimator(null);
    allow.setBackground(outline(dp(24)));
    allow.setOnClickListener(v -> openFullScreenSettings());
    block.addView(allow, margin(
      new LinearLayout.LayoutParams(dp(230), dp(46)),
      0, dp(12), 0, 0
    ));
    return block;
  }

  private GradientDrawable radial() {
    GradientDrawable g = new GradientDrawable();
    g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    // The centre at 40% of the height matches the arch's glow centre. The radius is 62% of the
    // larger screen side, e.g. about 1451 px for 2340 px, fading from a lighter green to BG.
    g.setGradientCenter(0.5f, 0.4f);
    g.setGradientRadius(Math.max(getResources().getDisplayMetrics().widthPixels,
      getResources().getDisplayMetrics().heightPixels) * 0.62f);
    g.setColors(new int[] {Color.parseColor("#0c1f18"), BG});
    return g;
  }

  /**
   * Every text view is centred, and the size is in sp, so it follows the user's font scale.
   */
  private TextView text(String value, float sp, int color) {
    TextView t = new TextView(this);
    t.setText(value);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    return t;
  }

  /**
   * A zero height plus a weight makes the view take a share of the leftover height in a vertical
   * LinearLayout.
   */
  private View spacer(float weight) {
    View v = new View(this);
    v.setLayoutParams(new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, weight
    ));
    return v;
  }

  private LinearLayout.LayoutParams wrap() {
    return new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
  }

  private FrameLayout.LayoutParams matchParent() {
    return new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
  }

  /**
   * There are two overloads because LinearLayout and FrameLayout params are separate types. Each
   * one sets the margins on the same object and returns it, so it can go straight into addView.
   */
  private LinearLayout.LayoutParams margin(
    LinearLayout.LayoutParams lp, int l, int t, int r, int b
  ) {
    lp.leftMargin = l;
    lp.topMargin = t;
    lp.rightMargin = r;
    lp.bottomMargin = b;
    return lp;
  }

  private FrameLayout.LayoutParams margin(
    FrameLayout.LayoutParams lp, int l, int t, int r, int b
  ) {
    lp.leftMargin = l;
    lp.topMargin = t;
    lp.rightMargin = r;
    lp.bottomMargin = b;
    return lp;
  }

  private GradientDrawable outline(int radius) {
    GradientDrawable g = new GradientDrawable();
    // The fill and the stroke are the gold colour at low and high alpha, giving a faint tint
    // inside a clearer outline.
    g.setColor(Color.parseColor("#0fc9a55c"));
    g.setCornerRadius(radius);
    g.setStroke(dp(1), Color.parseColor("#a6c9a55c"));
    return g;
  }

  private int dp(float value) {
    // Rounds to whole pixels, e.g. 30dp at density 2.625 gives 78.75, which becomes 79.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  // -- Count-down and dismissal ---------------------------------------------

  private void startCountdown() {
    // Ticks once a second over COUNTDOWN_MS; the first tick comes right after start().
    timer = new CountDownTimer(PrayerTakeover.countdownMs(), 1000L) {
      @Override
      public void onTick(long msRemaining) {
        if (countdown != null) countdown.setText(clock(msRemaining));
        if (trackFill != null) {
          ViewGroup.LayoutParams lp = trackFill.getLayoutParams();
          // The weight is the remaining fraction of the count-down, e.g. 90000 of 180000 ms gives
          // 0.5, floored at 0.001 so it never reaches zero. setLayoutParams is called so the
          // changed weight triggers a new layout.
          if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = Math.max(
              0.001f,
              (float) msRemaining / PrayerTakeover.countdownMs()
            );
            trackFill.setLayoutParams(lp);
          }
        }
      }

      @Override
      public void onFinish() {
        // Timing out closes the call the same way as pressing the button.
        close();
      }
    };
    timer.start();
  }

  private void startAdhan() {
    JSONObject settings = PrayerAlarm.settings(this);
    JSONObject prayer = PrayerAlarm.prayer(settings, index);
    if (!PrayerAlarm.master(settings) || prayer.optBoolean("muted")) return;
    AudioManager audio = getSystemService(AudioManager.class);
    int ringer = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
    // Vibrate and silent ringer modes count as silent, just like the app's own silent setting; a
    // missing AudioManager is treated as the normal mode.
    boolean silent = settings.optBoolean("silent") || ringer != AudioManager.RINGER_MODE_NORMAL;
    if (silent) return;
    try {
      // The index and test flag go to AdhanService under the same extra keys this activity's
      // intent uses. Any runtime failure starting the service is swallowed.
      ContextCompat.startForegroundService(
        this,
        new Intent(this, AdhanService.class)
          .putExtra(EXTRA_INDEX, index)
          .putExtra(EXTRA_TEST, test)
      );
    } catch (RuntimeException ignored) {
      // The screen remains useful without audio.
    }
  }

  private void openFullScreenSettings() {
    // The per-app full-screen-intent page exists from API 34. If starting it throws, the code
    // falls through to the generic app details page.
    if (Build.VERSION.SDK_INT >= 34) {
      try {
        startActivity(new Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getPackageName())
        ));
        return;
      } catch (RuntimeException ignored) {}
    }
    // Fall back to the generic app details page.
    try {
      startActivity(new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName())
      ));
    } catch (RuntimeException ignored) {
      // This is the last resort when neither settings page can be opened: a toast spells out the
      // path for the user.
      Toast.makeText(this, "افتح إعدادات التليفون ← التطبيقات ← محراب ← الشاشة الكاملة.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The timer is cancelled first so onFinish cannot call close() a second time. clear() then
   * removes the ongoing notification, using the same id that show() posted.
   */
  private void close() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    PrayerTakeover.clear(this, index);
    try {
      stopService(new Intent(this, AdhanService.class));
    } catch (RuntimeException ignored) {}
    // finishAndRemoveTask also removes the task this activity was started in, not only the
    // activity.
    finishAndRemoveTask();
  }

  @Override
  public void onBackPressed() {
    // Back dismisses the call just like the button.
    close();
  }

  @Override
  protected void onDestroy() {
    // Stops ticks from reaching a destroyed activity when it ends without going through close().
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    super.onDestroy();
  }

  // -- Formatting -----------------------------------------------------------

  private String clock(long msRemaining) {
    // Rounds up to whole seconds, so 61500 ms gives 62 s and reads ١:٠٢; negative input clamps to
    // 0 and reads ٠:٠٠.
    long total = Math.max(0L, (msRemaining + 999L) / 1000L);
    long minutes = total / 60L;
    long seconds = total % 60L;
    return arabic(minutes) + ":" + (seconds < 10L ? "٠" : "") + arabic(seconds);
  }

  /** Converts ASCII digits to Arabic-Indic digits. */
  private String arabic(long value) {
    StringBuilder out = new StringBuilder();
    for (char c : String.valueOf(value).toCharArray()) {
      // '١' + (c − '1') maps '1' to '9' onto ١ to ٩. '0' lands one code point before ١, which is
      // ٠. Any other character passes through unchanged.
      out.append(c >= '0' && c <= '9' ? (char) ('١' + (c - '1')) : c);
    }
    return out.toString();
  }
}

/*
 * Paints the arch motif in onDraw. Each draw rebuilds one rounded-rect path from the current size,
 * fills it with a radial green wash, strokes it in translucent gold, and then draws a horizontal
 * gold line near the bottom whose gradient is transparent at both ends. The three paints and the
 * path are fields reused between draws; only the shaders and the path contents change per draw.
 */
package com.solvilio.prayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * The Mihrab motif drawn as a native view: a rounded arch with a faint inner glow, a gold
 * outline and a gold rule beneath it.
 */
final class MihrabWindow extends View {
  private static final int GOLD = Color.parseColor("#c9a55c");
  private static final int GLOW = Color.parseColor("#14523f");

  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint sill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path shape = new Path();
  private final RectF box = new RectF();

  MihrabWindow(Context context) {
    super(context);
    line.setStyle(Paint.Style.STROKE);
    line.setStrokeWidth(dp(1f));
    line.setColor(GOLD);
    // Alpha 110 of 255 leaves the outline at roughly 43% opacity.
    line.setAlpha(110);
    sill.setStyle(Paint.Style.STROKE);
    sill.setStrokeWidth(dp(1f));
    // Drawn in software.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    // Nothing is drawn until layout has given the view a non-zero width and height.
    if (width <= 0 || height <= 0) return;

    // The arch: semicircular top over rounded lower corners.
    float radius = width / 2f;
    float inset = dp(0.5f);
    box.set(inset, inset, width - inset, height - inset);

    shape.reset();
    float corner = dp(14f);
    // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left. Half the
    // width on both top corners makes the top a semicircle, while the bottom corners get a fixed
    // 14dp.
    float[] radii = new float[] {
      radius, radius,
      radius, radius,
      corner, corner,
      corner, corner
    };
    shape.addRoundRect(box, radii, Path.Direction.CW);

    // A faint radial wash from inside the arch.
    glow.setShader(new RadialGradient(
      width / 2f,
      height * 0.4f,
      Math.max(radius, height * 0.55f),
      new int[] {withAlpha(GLOW, 70), withAlpha(GLOW, 20), Color.TRANSPARENT},
      new float[] {0f, 0.55f, 1f},
      Shader.TileMode.CLAMP
    ));
    // The wash is centred at 40% of the height, with a radius of at least half the width or 55% of
    // the height, e.g. 344 by 700 px gives max(172, 385) = 385. The fill is drawn first so the
    // gold stroke sits on top of it.
    canvas.drawPath(shape, glow);
    canvas.drawPath(shape, line);

    // The sill under the arch, fading out towards both ends.
    sill.setShader(new LinearGradient(
      dp(16f),
      0f,
      width - dp(16f),
      0f,
      new int[] {Color.TRANSPARENT, withAlpha(GOLD, 89), Color.TRANSPARENT},
      new float[] {0f, 0.5f, 1f},
      Shader.TileMode.CLAMP
    ));
    // The gradient spans the same x range as the line, so the line is transparent at both ends and
    // peaks at alpha 89 at mid-length; it sits 15dp above the bottom edge.
    canvas.drawLine(dp(16f), height - dp(15f), width - dp(16f), height - dp(15f), sill);
  }

  private static int withAlpha(int color, int alpha) {
    // Replaces the top byte of the ARGB int and keeps the RGB, e.g. alpha 70 puts 0x46 in the top
    // byte; alpha is expected to be in 0–255.
    return (alpha << 24) | (color & 0x00FFFFFF);
  }

  private float dp(float value) {
    // Converts dp to raw pixels without rounding, e.g. 14dp at density 2.5 gives 35.
    return value * getResources().getDisplayMetrics().density;
  }
}

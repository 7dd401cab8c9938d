package ui.span;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A ClickableSpan that forwards its click to the listener as an action carrying the span id.
 */
public final class AccessibilityClickableSpan extends ClickableSpan {

  private final int spanId;
  private final AccessibilityNodeInfoCompat listener;
  private final int actionId;

  public AccessibilityClickableSpan(int spanId, AccessibilityNodeInfoCompat spanActionListener, int actionId) {
    this.spanId = spanId;
    this.listener = spanActionListener;
    this.actionId = actionId;
  }

  @Override
  public void onClick(View view) {
    Bundle arguments = new Bundle();
    // The listener gets the fixed action id plus this span's id under this key. The clicked view
    // is not passed on.
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    listener.performAction(actionId, arguments);
  }
}

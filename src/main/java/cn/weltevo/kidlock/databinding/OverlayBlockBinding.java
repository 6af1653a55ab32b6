/*
 * Inflates or wraps the overlay_block layout, a ScrollView holding buttons, text, images, several
 * LinearLayout containers, a progress indicator and an embedded borrowCard section. bind walks the
 * required children in a fixed order, and for borrowCard it hands the found view to
 * ViewBorrowBinding.bind, storing that nested holder rather than the raw view. A failure at any
 * step throws a NullPointerException naming a resource id, either from this class or from the
 * nested bind. Callers read or fill the public fields and show getRoot.
 */
package cn.weltevo.kidlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.weltevo.kidlock.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class OverlayBlockBinding implements ViewBinding {
  /**
   * The root is a ScrollView, and bind casts to it only after every child lookup succeeds.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This field holds a nested binding, not a view. Its own getRoot gives the LinearLayout found
   * under the borrowCard id, and its fields give that section's inner views.
   */
  @NonNull
  public final ViewBorrowBinding borrowCard;

  @NonNull
  public final MaterialButton exit;

  @NonNull
  public final MaterialButton extend;

  @NonNull
  public final LinearLayout eyeApps;

  @NonNull
  public final TextView eyeAppsTitle;

  @NonNull
  public final LinearLayout eyeCard;

  @NonNull
  public final TextView eyeFrom;

  @NonNull
  public final LinearProgressIndicator eyeRestBar;

  @NonNull
  public final TextView eyeRestPct;

  @NonNull
  public final TextView eyeRestText;

  @NonNull
  public final LinearLayout eyeRoundBox;

  @NonNull
  public final TextView free;

  @NonNull
  public final MaterialButton home;

  @NonNull
  public final ImageView mascot;

  @NonNull
  public final TextView next;

  @NonNull
  public final LinearLayout panel;

  @NonNull
  public final TextView parentHint;

  @NonNull
  public final TextView reason;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialButton unlock;

  /**
   * Receives already-validated views and the nested borrow holder. It stores them and performs no
   * lookups itself.
   */
  private OverlayBlockBinding(@NonNull ScrollView rootView,
      @NonNull ViewBorrowBinding borrowCard, @NonNull MaterialButton exit,
      @NonNull MaterialButton extend, @NonNull LinearLayout eyeApps,
      @NonNull TextView eyeAppsTitle, @NonNull LinearLayout eyeCard, @NonNull TextView eyeFrom,
      @NonNull LinearProgressIndicator eyeRestBar, @NonNull TextView eyeRestPct,
      @NonNull TextView eyeRestText, @NonNull LinearLayout eyeRoundBox, @NonNull TextView free,
      @NonNull MaterialButton home, @NonNull ImageView mascot, @NonNull TextView next,
      @NonNull LinearLayout panel, @NonNull TextView parentHint, @NonNull TextView reason,
      @NonNull TextView title, @NonNull MaterialButton unlock) {
    this.rootView = rootView;
    this.borrowCard = borrowCard;
    this.exit = exit;
    this.extend = extend;
    this.eyeApps = eyeApps;
    this.eyeAppsTitle = eyeAppsTitle;
    this.eyeCard = eyeCard;
    this.eyeFrom = eyeFrom;
    this.eyeRestBar = eyeRestBar;
    this.eyeRestPct = eyeRestPct;
    this.eyeRestText = eyeRestText;
    this.eyeRoundBox = eyeRoundBox;
    this.free = free;
    this.home = home;
    this.mascot = mascot;
    this.next = next;
    this.panel = panel;
    this.parentHint = parentHint;
    this.reason = reason;
    this.title = title;
    this.unlock = unlock;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the overlay's root has no layout params from a container and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means bind always gets the overlay's own ScrollView root. A true
    // attachToParent with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.overlay_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBlockBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.borrowCard;
      // Looked up as a plain View because the typed views inside it are checked by the nested
      // bind, not by the lookups below.
      View borrowCard = ViewBindings.findChildViewById(rootView, id);
      if (borrowCard == null) {
        break missingId;
      }
      // The nested bind runs before any of the checks below. If the borrow section lacks one of
      // its inner views, ViewBorrowBinding throws its own exception at once, so a missing inner
      // view is reported even when exit or unlock is also missing. The nested bind also casts this
      // view to LinearLayout.
      ViewBorrowBinding binding_borrowCard = ViewBorrowBinding.bind(borrowCard);

      // From here on, lookups follow field order from exit to unlock. For example, if free and
      // title are both absent, only free is reported.
      id = R.id.exit;
      MaterialButton exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.extend;
      MaterialButton extend = ViewBindings.findChildViewById(rootView, id);
      if (extend == null) {
        break missingId;
      }

      id = R.id.eyeApps;
      LinearLayout eyeApps = ViewBindings.findChildViewById(rootView, id);
      if (eyeApps == null) {
        break missingId;
      }

      id = R.id.eyeAppsTitle;
      TextView eyeAppsTitle = ViewBindings.findChildViewById(rootView, id);
      if (eyeAppsTitle == null) {
        break missingId;
      }

      id = R.id.eyeCard;
      LinearLayout eyeCard = ViewBindings.findChildViewById(rootView, id);
      if (eyeCard == null) {
        break missingId;
      }

      id = R.id.eyeFrom;
      TextView eyeFrom = ViewBindings.findChildViewById(rootView, id);
      if (eyeFrom == null) {
        break missingId;
      }

      id = R.id.eyeRestBar;
      LinearProgressIndicator eyeRestBar = ViewBindings.findChildViewById(rootView, id);
      if (eyeRestBar == null) {
        break missingId;
      }

      id = R.id.eyeRestPct;
      TextView eyeRestPct = ViewBindings.findChildViewById(rootView, id);
      if (eyeRestPct == null) {
        break missingId;
      }

      id = R.id.eyeRestText;
      TextView eyeRestText = ViewBindings.findChildViewById(rootView, id);
      if (eyeRestText == null) {
        break missingId;
      }

      id = R.id.eyeRoundBox;
      LinearLayout eyeRoundBox = ViewBindings.findChildViewById(rootView, id);
      if (eyeRoundBox == null) {
        break missingId;
      }

      id = R.id.free;
      TextView free = ViewBindings.findChildViewById(rootView, id);
      if (free == null) {
        break missingId;
      }

      id = R.id.home;
      MaterialButton home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.mascot;
      ImageView mascot = ViewBindings.findChildViewById(rootView, id);
      if (mascot == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.panel;
      LinearLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.parentHint;
      TextView parentHint = ViewBindings.findChildViewById(rootView, id);
      if (parentHint == null) {
        break missingId;
      }

      id = R.id.reason;
      TextView reason = ViewBindings.findChildViewById(rootView, id);
      if (reason == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.unlock;
      MaterialButton unlock = ViewBindings.findChildViewById(rootView, id);
      if (unlock == null) {
        break missingId;
      }

      // Only reached when every lookup above succeeded and the nested bind returned. The
      // ScrollView cast throws a ClassCastException if the layout's root has another class.
      return new OverlayBlockBinding((ScrollView) rootView, binding_borrowCard, exit, extend,
          eyeApps, eyeAppsTitle, eyeCard, eyeFrom, eyeRestBar, eyeRestPct, eyeRestText, eyeRoundBox,
          free, home, mascot, next, panel, parentHint, reason, title, unlock);
    }
    // getResourceName gives the full package:type/entry form. For example, a missing unlock button
    // is reported as "cn.weltevo.kidlock:id/unlock".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

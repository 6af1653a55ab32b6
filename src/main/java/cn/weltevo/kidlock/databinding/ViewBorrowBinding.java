/*
 * Inflates or wraps the view_borrow layout, a LinearLayout root holding a LinearLayout of options
 * and nine text views. bind is the single entry that validates the section. It can run on a
 * freshly inflated root or on a view found inside another layout, as OverlayBlockBinding does with
 * the view under borrowCard. Each lookup must succeed in field order before the holder is built,
 * and the first failure throws a NullPointerException naming that id.
 */
package cn.weltevo.kidlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.weltevo.kidlock.R;

public final class ViewBorrowBinding implements ViewBinding {
  /**
   * Whatever view bind is given must be a LinearLayout. When the section is reached through
   * OverlayBlockBinding, this means the view carrying the borrowCard id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView borrowAvail;

  @NonNull
  public final TextView borrowEmoji;

  @NonNull
  public final TextView borrowNote;

  @NonNull
  public final LinearLayout borrowOptions;

  @NonNull
  public final TextView borrowOwed;

  @NonNull
  public final TextView borrowStatus;

  @NonNull
  public final TextView borrowSub;

  @NonNull
  public final TextView borrowTitle;

  @NonNull
  public final TextView stat1Label;

  @NonNull
  public final TextView stat2Label;

  private ViewBorrowBinding(@NonNull LinearLayout rootView, @NonNull TextView borrowAvail,
      @NonNull TextView borrowEmoji, @NonNull TextView borrowNote,
      @NonNull LinearLayout borrowOptions, @NonNull TextView borrowOwed,
      @NonNull TextView borrowStatus, @NonNull TextView borrowSub, @NonNull TextView borrowTitle,
      @NonNull TextView stat1Label, @NonNull TextView stat2Label) {
    this.rootView = rootView;
    this.borrowAvail = borrowAvail;
    this.borrowEmoji = borrowEmoji;
    this.borrowNote = borrowNote;
    this.borrowOptions = borrowOptions;
    this.borrowOwed = borrowOwed;
    this.borrowStatus = borrowStatus;
    this.borrowSub = borrowSub;
    this.borrowTitle = borrowTitle;
    this.stat1Label = stat1Label;
    this.stat2Label = stat2Label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBorrowBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the section on its own with no parent, so its root has no container layout params and
    // is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBorrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind receives the section's own root. attachToParent is
    // honoured only afterwards, and then parent must be non-null.
    View root = inflater.inflate(R.layout.view_borrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBorrowBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.borrowAvail;
      // The lookup looks below rootView only and never matches rootView itself. A non-ViewGroup
      // root makes this first lookup fail and report borrowAvail.
      TextView borrowAvail = ViewBindings.findChildViewById(rootView, id);
      if (borrowAvail == null) {
        break missingId;
      }

      id = R.id.borrowEmoji;
      TextView borrowEmoji = ViewBindings.findChildViewById(rootView, id);
      if (borrowEmoji == null) {
        break missingId;
      }

      id = R.id.borrowNote;
      TextView borrowNote = ViewBindings.findChildViewById(rootView, id);
      if (borrowNote == null) {
        break missingId;
      }

      id = R.id.borrowOptions;
      LinearLayout borrowOptions = ViewBindings.findChildViewById(rootView, id);
      if (borrowOptions == null) {
        break missingId;
      }

      id = R.id.borrowOwed;
      TextView borrowOwed = ViewBindings.findChildViewById(rootView, id);
      if (borrowOwed == null) {
        break missingId;
      }

      id = R.id.borrowStatus;
      TextView borrowStatus = ViewBindings.findChildViewById(rootView, id);
      if (borrowStatus == null) {
        break missingId;
      }

      // Lookup order follows the fields. If borrowSub and stat2Label are both absent, the message
      // names borrowSub, and the remaining checks never run.
      id = R.id.borrowSub;
      TextView borrowSub = ViewBindings.findChildViewById(rootView, id);
      if (borrowSub == null) {
        break missingId;
      }

      id = R.id.borrowTitle;
      TextView borrowTitle = ViewBindings.findChildViewById(rootView, id);
      if (borrowTitle == null) {
        break missingId;
      }

      id = R.id.stat1Label;
      TextView stat1Label = ViewBindings.findChildViewById(rootView, id);
      if (stat1Label == null) {
        break missingId;
      }

      id = R.id.stat2Label;
      TextView stat2Label = ViewBindings.findChildViewById(rootView, id);
      if (stat2Label == null) {
        break missingId;
      }

      // Built only after all ten children are found. The LinearLayout cast is the last check, so a
      // root of another class throws a ClassCastException here rather than the missing-id message.
      return new ViewBorrowBinding((LinearLayout) rootView, borrowAvail, borrowEmoji, borrowNote,
          borrowOptions, borrowOwed, borrowStatus, borrowSub, borrowTitle, stat1Label, stat2Label);
    }
    // The message carries the full resource name, such as "cn.weltevo.kidlock:id/borrowOwed".
    // When reached through OverlayBlockBinding, it names the inner view rather than borrowCard.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the activity_block layout and keeps direct references to its nine views: a LinearLayout
 * root holding four MaterialButtons, four TextViews and one ImageView. Both inflate overloads end
 * in bind, which looks each id up under the root in a fixed order and then either builds the
 * object through the private constructor or throws, naming the first absent view.
 */
package cn.weltevo.kidlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.weltevo.kidlock.R;

import com.google.android.material.button.MaterialButton;

@SuppressWarnings("NonConstantResourceId")
public final class ActivityBlockBinding implements ViewBinding {
  /**
   * bind casts the view it receives to LinearLayout, so a layout whose root is another type fails
   * with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton borrow;

  @NonNull
  public final MaterialButton exit;

  @NonNull
  public final TextView free;

  @NonNull
  public final MaterialButton home;

  @NonNull
  public final ImageView mascot;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView reason;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialButton unlock;

  /**
   * Every field set here is non-null, because bind only reaches this constructor once each lookup
   * has returned a view.
   */
  private ActivityBlockBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton borrow,
      @NonNull MaterialButton exit, @NonNull TextView free, @NonNull MaterialButton home,
      @NonNull ImageView mascot, @NonNull TextView next, @NonNull TextView reason,
      @NonNull TextView title, @NonNull MaterialButton unlock) {
    this.rootView = rootView;
    this.borrow = borrow;
    this.exit = exit;
    this.free = free;
    this.home = home;
    this.mascot = mascot;
    this.next = next;
    this.reason = reason;
    this.title = title;
    this.unlock = unlock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout gets no parent layout params and is left unattached.
   */
  @NonNull
  public static ActivityBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that this call returns the layout root itself rather than the
    // parent, which is the view bind needs; attaching is done separately, only when asked.
    View root = inflater.inflate(R.layout.activity_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlockBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in field order. If, say, mascot and title are both absent, the break at mascot
    // fires first and the message names mascot.
    missingId: {
      id = R.id.borrow;
      MaterialButton borrow = ViewBindings.findChildViewById(rootView, id);
      if (borrow == null) {
        break missingId;
      }

      id = R.id.exit;
      MaterialButton exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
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

      return new ActivityBlockBinding((LinearLayout) rootView, borrow, exit, free, home, mascot,
          next, reason, title, unlock);
    }
    // getResourceName turns the numeric id left in id into its resource name, so the error message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

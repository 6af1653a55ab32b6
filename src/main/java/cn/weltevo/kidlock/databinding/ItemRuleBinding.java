/*
 * Inflates or wraps the item_rule layout, giving typed access to a progress indicator and two text
 * views under a LinearLayout root. The inflate overloads create the root and delegate to bind,
 * which checks each child by id in a fixed order and throws a NullPointerException carrying the
 * resource name of the first one it cannot find.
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

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemRuleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator bar;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView name;

  private ItemRuleBinding(@NonNull LinearLayout rootView, @NonNull LinearProgressIndicator bar,
      @NonNull TextView detail, @NonNull TextView name) {
    this.rootView = rootView;
    this.bar = bar;
    this.detail = detail;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is false, the caller must add getRoot to a container itself. When it is
    // true, parent must not be null.
    View root = inflater.inflate(R.layout.item_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRuleBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.bar;
      // A view with id bar of another class fails the implicit cast here with a
      // ClassCastException. Only a truly absent id takes the break path.
      LinearProgressIndicator bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      // The id variable always holds the id of the last lookup tried, so after a break it
      // identifies the child that was missing. For example, if name is absent, id equals
      // R.id.name.
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The cast comes last, so a root of the wrong class is only detected once all three children
      // were found.
      return new ItemRuleBinding((LinearLayout) rootView, bar, detail, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

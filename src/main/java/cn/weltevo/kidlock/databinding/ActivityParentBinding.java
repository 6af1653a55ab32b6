/*
 * Inflates the activity_parent layout, whose root is a ScrollView, and keeps typed references to
 * 26 views inside it: eleven MaterialButtons, seven TextViews, four ImageViews, a LinearLayout, a
 * plain View, a MaterialCardView and a LinearProgressIndicator. Both inflate overloads route
 * through bind, which resolves each id in turn and hands the results to the private constructor,
 * or throws a NullPointerException naming the first id it could not find. Once built, the object
 * holds no other state: its fields are final, callers read views straight from them, and getRoot
 * gives back the ScrollView.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

@SuppressWarnings("NonConstantResourceId")
public final class ActivityParentBinding implements ViewBinding {
  /**
   * bind casts the view it is given to ScrollView, and only after every child lookup has passed. A
   * root of any other type therefore throws ClassCastException even when all ids are present.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView bindDone;

  @NonNull
  public final MaterialButton btnAccessibility;

  @NonNull
  public final MaterialButton btnAutostart;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnBattery;

  @NonNull
  public final MaterialButton btnCode;

  @NonNull
  public final MaterialButton btnExit;

  @NonNull
  public final MaterialButton btnResume;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final MaterialButton btnSync;

  @NonNull
  public final MaterialButton btnUnbind;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final ImageView checkAccessibility;

  @NonNull
  public final ImageView checkAutostart;

  @NonNull
  public final ImageView checkBattery;

  @NonNull
  public final ImageView checkBind;

  @NonNull
  public final TextView noRules;

  /**
   * Typed as LinearLayout, so ViewGroup methods such as addView can be used on the list without a
   * cast.
   */
  @NonNull
  public final LinearLayout ruleList;

  /**
   * This is the only field typed as plain View, so any view class carrying this id is accepted.
   * For the other fields, a view of the wrong class fails with a ClassCastException when bind
   * assigns the lookup result.
   */
  @NonNull
  public final View stateDot;

  @NonNull
  public final TextView stateSub;

  @NonNull
  public final TextView stateTitle;

  @NonNull
  public final MaterialCardView todayCard;

  @NonNull
  public final LinearProgressIndicator todayProgress;

  @NonNull
  public final TextView todayTotal;

  @NonNull
  public final TextView todayType;

  @NonNull
  public final TextView version;

  /**
   * The constructor is private, so instances come only from bind, and all 27 arguments are
   * non-null because bind stops at the first missing view before reaching this call.
   */
  private ActivityParentBinding(@NonNull ScrollView rootView, @NonNull TextView bindDone,
      @NonNull MaterialButton btnAccessibility, @NonNull MaterialButton btnAutostart,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnBattery,
      @NonNull MaterialButton btnCode, @NonNull MaterialButton btnExit,
      @NonNull MaterialButton btnResume, @NonNull MaterialButton btnScan,
      @NonNull MaterialButton btnSync, @NonNull MaterialButton btnUnbind,
      @NonNull MaterialButton btnUpdate, @NonNull ImageView checkAccessibility,
      @NonNull ImageView checkAutostart, @NonNull ImageView checkBattery,
      @NonNull ImageView checkBind, @NonNull TextView noRules, @NonNull LinearLayout ruleList,
      @NonNull View stateDot, @NonNull TextView stateSub, @NonNull TextView stateTitle,
      @NonNull MaterialCardView todayCard, @NonNull LinearProgressIndicator todayProgress,
      @NonNull TextView todayTotal, @NonNull TextView todayType, @NonNull TextView version) {
    this.rootView = rootView;
    this.bindDone = bindDone;
    this.btnAccessibility = btnAccessibility;
    this.btnAutostart = btnAutostart;
    this.btnBack = btnBack;
    this.btnBattery = btnBattery;
    this.btnCode = btnCode;
    this.btnExit = btnExit;
    this.btnResume = btnResume;
    this.btnScan = btnScan;
    this.btnSync = btnSync;
    this.btnUnbind = btnUnbind;
    this.btnUpdate = btnUpdate;
    this.checkAccessibility = checkAccessibility;
    this.checkAutostart = checkAutostart;
    this.checkBattery = checkBattery;
    this.checkBind = checkBind;
    this.noRules = noRules;
    this.ruleList = ruleList;
    this.stateDot = stateDot;
    this.stateSub = stateSub;
    this.stateTitle = stateTitle;
    this.todayCard = todayCard;
    this.todayProgress = todayProgress;
    this.todayTotal = todayTotal;
    this.todayType = todayType;
    this.version = version;
  }

  /**
   * Returns the same ScrollView instance on every call.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent and false: the view is inflated without parent layout params and
   * is not attached.
   */
  @NonNull
  public static ActivityParentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it. Because attachToRoot stays
    // false, the call returns the layout root rather than the parent, which is the view bind must
    // receive. When attachToParent is true, the root is added afterwards with addView.
    View root = inflater.inflate(R.layout.activity_parent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can be called with a view obtained without inflate, provided its root type and child ids match
   * activity_parent; it then performs the same checks.
   */
  @NonNull
  public static ActivityParentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The 26 lookups run in field order, and each stores its id before searching so that a break
    // leaves id on the failing one. For example, if stateDot is missing, the checks for bindDone
    // through ruleList pass, id holds R.id.stateDot, and the ids after it are never searched.
    missingId: {
      id = R.id.bindDone;
      TextView bindDone = ViewBindings.findChildViewById(rootView, id);
      if (bindDone == null) {
        break missingId;
      }

      id = R.id.btnAccessibility;
      MaterialButton btnAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnAccessibility == null) {
        break missingId;
      }

      id = R.id.btnAutostart;
      MaterialButton btnAutostart = ViewBindings.findChildViewById(rootView, id);
      if (btnAutostart == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBattery;
      MaterialButton btnBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnBattery == null) {
        break missingId;
      }

      id = R.id.btnCode;
      MaterialButton btnCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCode == null) {
        break missingId;
      }

      id = R.id.btnExit;
      MaterialButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnResume;
      MaterialButton btnResume = ViewBindings.findChildViewById(rootView, id);
      if (btnResume == null) {
        break missingId;
      }

      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnSync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnUnbind;
      MaterialButton btnUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbind == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.checkAccessibility;
      ImageView checkAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (checkAccessibility == null) {
        break missingId;
      }

      id = R.id.checkAutostart;
      ImageView checkAutostart = ViewBindings.findChildViewById(rootView, id);
      if (checkAutostart == null) {
        break missingId;
      }

      id = R.id.checkBattery;
      ImageView checkBattery = ViewBindings.findChildViewById(rootView, id);
      if (checkBattery == null) {
        break missingId;
      }

      id = R.id.checkBind;
      ImageView checkBind = ViewBindings.findChildViewById(rootView, id);
      if (checkBind == null) {
        break missingId;
      }

      id = R.id.noRules;
      TextView noRules = ViewBindings.findChildViewById(rootView, id);
      if (noRules == null) {
        break missingId;
      }

      id = R.id.ruleList;
      LinearLayout ruleList = ViewBindings.findChildViewById(rootView, id);
      if (ruleList == null) {
        break missingId;
      }

      id = R.id.stateDot;
      View stateDot = ViewBindings.findChildViewById(rootView, id);
      if (stateDot == null) {
        break missingId;
      }

      id = R.id.stateSub;
      TextView stateSub = ViewBindings.findChildViewById(rootView, id);
      if (stateSub == null) {
        break missingId;
      }

      id = R.id.stateTitle;
      TextView stateTitle = ViewBindings.findChildViewById(rootView, id);
      if (stateTitle == null) {
        break missingId;
      }

      id = R.id.todayCard;
      MaterialCardView todayCard = ViewBindings.findChildViewById(rootView, id);
      if (todayCard == null) {
        break missingId;
      }

      id = R.id.todayProgress;
      LinearProgressIndicator todayProgress = ViewBindings.findChildViewById(rootView, id);
      if (todayProgress == null) {
        break missingId;
      }

      id = R.id.todayTotal;
      TextView todayTotal = ViewBindings.findChildViewById(rootView, id);
      if (todayTotal == null) {
        break missingId;
      }

      id = R.id.todayType;
      TextView todayType = ViewBindings.findChildViewById(rootView, id);
      if (todayType == null) {
        break missingId;
      }

      // This is the last lookup; getting past it means every required view exists.
      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, so a wrongly typed root is reported only after all
      // child lookups have succeeded.
      return new ActivityParentBinding((ScrollView) rootView, bindDone, btnAccessibility,
          btnAutostart, btnBack, btnBattery, btnCode, btnExit, btnResume, btnScan, btnSync,
          btnUnbind, btnUpdate, checkAccessibility, checkAutostart, checkBattery, checkBind,
          noRules, ruleList, stateDot, stateSub, stateTitle, todayCard, todayProgress, todayTotal,
          todayType, version);
    }
    // getResourceName turns the failing numeric id into its full resource name, so the message
    // shows the view's name instead of a raw number. The exception is thrown because a required
    // non-null field could not be filled.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

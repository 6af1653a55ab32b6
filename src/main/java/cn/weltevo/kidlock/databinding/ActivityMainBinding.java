/*
 * Turns the activity_main layout into typed view references: it inflates the layout or takes an
 * existing view tree, finds each required descendant by its resource ID, and exposes them as final
 * public fields. Both inflate overloads end in bind, which looks the views up in a fixed order and
 * calls the private constructor only when every lookup succeeds. The first ID that cannot be found
 * stops binding with a NullPointerException naming that resource, so a half-filled binding is
 * never returned. The root view must be a LinearLayout. Apart from the views passed in, instances
 * keep no state.
 */
package cn.weltevo.kidlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.weltevo.kidlock.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Every field is final and set once in the private constructor, so the views held cannot change
 * after bind returns. Each call to inflate or bind makes a new instance rather than refreshing an
 * old one.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the bound tree, typed LinearLayout because bind casts the view it is given to that
   * class. It is private and reached only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below points at a descendant of the root, found in bind by the R.id of the
   * same name. They are all non-null because bind refuses to build the binding when any of those
   * lookups returns null.
   */
  @NonNull
  public final TextView availValue;

  /**
   * The layout must declare this ID on a BottomNavigationView or a subclass of it. The generic
   * lookup result is cast to the local's type when assigned, so a view of another class fails with
   * ClassCastException instead.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton btnBorrow;

  @NonNull
  public final MaterialButton btnExchange;

  /**
   * These two fields are ImageButton, while most of the neighbouring button fields are
   * MaterialButton. Changing a widget's class in the layout without changing the field type breaks
   * bind with a ClassCastException, not the missing-view exception.
   */
  @NonNull
  public final ImageButton btnLink;

  @NonNull
  public final ImageButton btnParent;

  @NonNull
  public final MaterialButton btnRepay;

  @NonNull
  public final MaterialButton btnRequest;

  @NonNull
  public final MaterialButton btnSetup;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final MaterialButton btnWithdraw;

  @NonNull
  public final MaterialButton btnWithdrawalCancel;

  @NonNull
  public final MaterialButton btnWithdrawalConfirm;

  @NonNull
  public final TextView carryNote;

  @NonNull
  public final TextView chipDay;

  @NonNull
  public final TextView chipRest;

  /**
   * Plain LinearLayout containers such as this one are kept so their children can be added,
   * removed or shown from outside. The binding itself never touches their contents.
   */
  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView dateLine;

  @NonNull
  public final LinearLayout eyeApps;

  @NonNull
  public final TextView eyeAppsTitle;

  /**
   * LinearProgressIndicator is a Material component. The layout must therefore use that class (or
   * a subclass) for eyeBar, heroBar and updateBar.
   */
  @NonNull
  public final LinearProgressIndicator eyeBar;

  @NonNull
  public final MaterialCardView eyeCard;

  @NonNull
  public final TextView eyeFrom;

  @NonNull
  public final TextView eyeHint;

  @NonNull
  public final TextView eyeTitle;

  @NonNull
  public final TextView eyeValue;

  @NonNull
  public final MaterialCardView freeCard;

  @NonNull
  public final LinearLayout freeGrid;

  @NonNull
  public final TextView freeNote;

  @NonNull
  public final TextView freeTitle;

  @NonNull
  public final TextView greeting;

  @NonNull
  public final LinearLayout hero;

  @NonNull
  public final LinearProgressIndicator heroBar;

  @NonNull
  public final TextView heroLabel;

  @NonNull
  public final TextView heroSub;

  @NonNull
  public final TextView heroValue;

  @NonNull
  public final LinearLayout jars;

  @NonNull
  public final TextView jarsTitle;

  @NonNull
  public final LinearLayout loanRow;

  @NonNull
  public final ImageView mascot;

  /**
   * The WebView is created while the layout is inflated, not here. Binding only finds it, and any
   * settings or page loads are left to whoever holds the binding.
   */
  @NonNull
  public final WebView mistakesWeb;

  @NonNull
  public final TextView owedValue;

  @NonNull
  public final MaterialCardView planCard;

  @NonNull
  public final TextView planSub;

  @NonNull
  public final TextView planTitle;

  @NonNull
  public final LinearLayout promise;

  @NonNull
  public final MaterialCardView requestCard;

  @NonNull
  public final LinearLayout requestList;

  @NonNull
  public final TextView requestSub;

  @NonNull
  public final TextView rewardNote;

  @NonNull
  public final MaterialCardView setupCard;

  @NonNull
  public final ImageView setupMascot;

  @NonNull
  public final TextView setupText;

  @NonNull
  public final TextView setupTitle;

  @NonNull
  public final LinearLayout timeColumn;

  /**
   * A ScrollView lives inside the tree under the LinearLayout root. bind searches below the root,
   * so nested containers like this are found no matter how deep they sit.
   */
  @NonNull
  public final ScrollView timePage;

  @NonNull
  public final LinearProgressIndicator updateBar;

  @NonNull
  public final MaterialCardView updateCard;

  @NonNull
  public final TextView updateSub;

  @NonNull
  public final TextView updateTitle;

  @NonNull
  public final TextView usageEmpty;

  @NonNull
  public final LinearLayout usageList;

  @NonNull
  public final TextView versionFooter;

  @NonNull
  public final MaterialCardView walletCard;

  @NonNull
  public final TextView walletRate;

  @NonNull
  public final TextView walletValue;

  @NonNull
  public final TextView wechatNote;

  /**
   * Last field in alphabetical order. The constructor parameters, the assignments and the lookups
   * in bind all follow this same order, so a new view needs an entry in all of them at the
   * matching position.
   */
  @NonNull
  public final LinearLayout withdrawalRow;

  @NonNull
  public final TextView withdrawalText;

  /**
   * Private, so bind is the only path that creates an instance, and only after it has checked
   * every argument. The constructor itself does no null checks and only stores the references.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView availValue,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialButton btnBorrow,
      @NonNull MaterialButton btnExchange, @NonNull ImageButton btnLink,
      @NonNull ImageButton btnParent, @NonNull MaterialButton btnRepay,
      @NonNull MaterialButton btnRequest, @NonNull MaterialButton btnSetup,
      @NonNull MaterialButton btnUpdate, @NonNull MaterialButton btnWithdraw,
      @NonNull MaterialButton btnWithdrawalCancel, @NonNull MaterialButton btnWithdrawalConfirm,
      @NonNull TextView carryNote, @NonNull TextView chipDay, @NonNull TextView chipRest,
      @NonNull LinearLayout content, @NonNull TextView dateLine, @NonNull LinearLayout eyeApps,
      @NonNull TextView eyeAppsTitle, @NonNull LinearProgressIndicator eyeBar,
      @NonNull MaterialCardView eyeCard, @NonNull TextView eyeFrom, @NonNull TextView eyeHint,
      @NonNull TextView eyeTitle, @NonNull TextView eyeValue, @NonNull MaterialCardView freeCard,
      @NonNull LinearLayout freeGrid, @NonNull TextView freeNote, @NonNull TextView freeTitle,
      @NonNull TextView greeting, @NonNull LinearLayout hero, @NonNull LinearProgressIndicator heroBar,
      @NonNull TextView heroLabel, @NonNull TextView heroSub, @NonNull TextView heroValue,
      @NonNull LinearLayout jars, @NonNull TextView jarsTitle, @NonNull LinearLayout loanRow,
      @NonNull ImageView mascot, @NonNull WebView mistakesWeb, @NonNull TextView owedValue,
      @NonNull MaterialCardView planCard, @NonNull TextView planSub, @NonNull TextView planTitle,
      @NonNull LinearLayout promise, @NonNull MaterialCardView requestCard,
      @NonNull LinearLayout requestList, @NonNull TextView requestSub, @NonNull TextView rewardNote,
      @NonNull MaterialCardView setupCard, @NonNull ImageView setupMascot,
      @NonNull TextView setupText, @NonNull TextView setupTitle, @NonNull LinearLayout timeColumn,
      @NonNull ScrollView timePage, @NonNull LinearProgressIndicator updateBar,
      @NonNull MaterialCardView updateCard, @NonNull TextView updateSub,
      @NonNull TextView updateTitle, @NonNull TextView usageEmpty, @NonNull LinearLayout usageList,
      @NonNull TextView versionFooter, @NonNull MaterialCardView walletCard,
      @NonNull TextView walletRate, @NonNull TextView walletValue, @NonNull TextView wechatNote,
      @NonNull LinearLayout withdrawalRow, @NonNull TextView withdrawalText) {
    // Plain stores with no copying or validation. The binding shares the view objects that live in
    // the hierarchy, so changes made through a field show up on screen at once.
    this.rootView = rootView;
    this.availValue = availValue;
    this.bottomNav = bottomNav;
    this.btnBorrow = btnBorrow;
    this.btnExchange = btnExchange;
    this.btnLink = btnLink;
    this.btnParent = btnParent;
    this.btnRepay = btnRepay;
    this.btnRequest = btnRequest;
    this.btnSetup = btnSetup;
    this.btnUpdate = btnUpdate;
    this.btnWithdraw = btnWithdraw;
    this.btnWithdrawalCancel = btnWithdrawalCancel;
    this.btnWithdrawalConfirm = btnWithdrawalConfirm;
    this.carryNote = carryNote;
    this.chipDay = chipDay;
    this.chipRest = chipRest;
    this.content = content;
    this.dateLine = dateLine;
    this.eyeApps = eyeApps;
    this.eyeAppsTitle = eyeAppsTitle;
    this.eyeBar = eyeBar;
    this.eyeCard = eyeCard;
    this.eyeFrom = eyeFrom;
    this.eyeHint = eyeHint;
    this.eyeTitle = eyeTitle;
    this.eyeValue = eyeValue;
    this.freeCard = freeCard;
    this.freeGrid = freeGrid;
    this.freeNote = freeNote;
    this.freeTitle = freeTitle;
    this.greeting = greeting;
    this.hero = hero;
    this.heroBar = heroBar;
    this.heroLabel = heroLabel;
    this.heroSub = heroSub;
    this.heroValue = heroValue;
    this.jars = jars;
    this.jarsTitle = jarsTitle;
    this.loanRow = loanRow;
    this.mascot = mascot;
    this.mistakesWeb = mistakesWeb;
    this.owedValue = owedValue;
    this.planCard = planCard;
    this.planSub = planSub;
    this.planTitle = planTitle;
    this.promise = promise;
    this.requestCard = requestCard;
    this.requestList = requestList;
    this.requestSub = requestSub;
    this.rewardNote = rewardNote;
    this.setupCard = setupCard;
    this.setupMascot = setupMascot;
    this.setupText = setupText;
    this.setupTitle = setupTitle;
    this.timeColumn = timeColumn;
    this.timePage = timePage;
    this.updateBar = updateBar;
    this.updateCard = updateCard;
    this.updateSub = updateSub;
    this.updateTitle = updateTitle;
    this.usageEmpty = usageEmpty;
    this.usageList = usageList;
    this.versionFooter = versionFooter;
    this.walletCard = walletCard;
    this.walletRate = walletRate;
    this.walletValue = walletValue;
    this.wechatNote = wechatNote;
    this.withdrawalRow = withdrawalRow;
    this.withdrawalText = withdrawalText;
  }

  /**
   * Returns the same LinearLayout that bind received. Its type is narrower than the View required
   * by ViewBinding, so callers get LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent. The root's own layout parameters from the XML are then not resolved
   * against any container, and the caller must attach the returned root itself, for example as an
   * activity's content.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and optionally attaches it to the parent. When attachToParent is true,
   * parent must be non-null, because parent.addView is called directly and a null parent throws
   * NullPointerException there.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here, even when attaching. With attachToRoot true, LayoutInflater
    // would return the parent rather than the layout's own root, and bind needs the LinearLayout
    // root. The parent still lets LayoutInflater build LayoutParams suited to that container.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching by hand after inflating gives the same end result as attachToRoot true, while
    // keeping the layout root as the value passed on to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a freshly inflated view is checked exactly like a view bound
    // after the fact.
    return bind(root);
  }

  /**
   * Binds an already inflated activity_main tree. rootView must be the layout's LinearLayout root.
   * Each lookup must succeed in turn, otherwise a NullPointerException naming the first missing ID
   * is thrown and no binding is created.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up. Because it is set before each lookup, it still holds
    // the failing ID when control breaks out of the block below.
    int id;
    // Labeled block: any break missingId jumps straight past the return to the error path. The
    // label name does not clash with the String local of the same name declared later, since
    // labels and variables live in separate namespaces.
    missingId: {
      // Lookups run in alphabetical order of field names. When several views are missing, only the
      // first in that order is reported. For example, if btnRepay and usageList are both absent,
      // the message names btnRepay.
      id = R.id.availValue;
      // findChildViewById searches the views below rootView and returns null when none carries the
      // ID. Its generic result is cast to TextView on assignment.
      TextView availValue = ViewBindings.findChildViewById(rootView, id);
      if (availValue == null) {
        // A null result leaves id set to R.id.availValue. The error message then names that
        // resource.
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnBorrow;
      MaterialButton btnBorrow = ViewBindings.findChildViewById(rootView, id);
      if (btnBorrow == null) {
        break missingId;
      }

      id = R.id.btnExchange;
      MaterialButton btnExchange = ViewBindings.findChildViewById(rootView, id);
      if (btnExchange == null) {
        break missingId;
      }

      id = R.id.btnLink;
      ImageButton btnLink = ViewBindings.findChildViewById(rootView, id);
      if (btnLink == null) {
        break missingId;
      }

      id = R.id.btnParent;
      ImageButton btnParent = ViewBindings.findChildViewById(rootView, id);
      if (btnParent == null) {
        break missingId;
      }

      // Example: if the layout lacks btnRepay, the six lookups before this succeed, id becomes
      // R.id.btnRepay, and the break leads to the message "Missing required view with ID: "
      // followed by that resource's full name, such as cn.weltevo.kidlock:id/btnRepay.
      id = R.id.btnRepay;
      MaterialButton btnRepay = ViewBindings.findChildViewById(rootView, id);
      if (btnRepay == null) {
        break missingId;
      }

      id = R.id.btnRequest;
      MaterialButton btnRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnRequest == null) {
        break missingId;
      }

      id = R.id.btnSetup;
      MaterialButton btnSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnSetup == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnWithdraw;
      MaterialButton btnWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (btnWithdraw == null) {
        break missingId;
      }

      id = R.id.btnWithdrawalCancel;
      MaterialButton btnWithdrawalCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnWithdrawalCancel == null) {
        break missingId;
      }

      id = R.id.btnWithdrawalConfirm;
      MaterialButton btnWithdrawalConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnWithdrawalConfirm == null) {
        break missingId;
      }

      id = R.id.carryNote;
      TextView carryNote = ViewBindings.findChildViewById(rootView, id);
      if (carryNote == null) {
        break missingId;
      }

      id = R.id.chipDay;
      TextView chipDay = ViewBindings.findChildViewById(rootView, id);
      if (chipDay == null) {
        break missingId;
      }

      id = R.id.chipRest;
      TextView chipRest = ViewBindings.findChildViewById(rootView, id);
      if (chipRest == null) {
        break missingId;
      }

      // Container views are found like any leaf view. A container being present does not stop its
      // own children from being reported missing by their own lookups.
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.dateLine;
      TextView dateLine = ViewBindings.findChildViewById(rootView, id);
      if (dateLine == null) {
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

      id = R.id.eyeBar;
      LinearProgressIndicator eyeBar = ViewBindings.findChildViewById(rootView, id);
      if (eyeBar == null) {
        break missingId;
      }

      id = R.id.eyeCard;
      MaterialCardView eyeCard = ViewBindings.findChildViewById(rootView, id);
      if (eyeCard == null) {
        break missingId;
      }

      id = R.id.eyeFrom;
      TextView eyeFrom = ViewBindings.findChildViewById(rootView, id);
      if (eyeFrom == null) {
        break missingId;
      }

      id = R.id.eyeHint;
      TextView eyeHint = ViewBindings.findChildViewById(rootView, id);
      if (eyeHint == null) {
        break missingId;
      }

      id = R.id.eyeTitle;
      TextView eyeTitle = ViewBindings.findChildViewById(rootView, id);
      if (eyeTitle == null) {
        break missingId;
      }

      id = R.id.eyeValue;
      TextView eyeValue = ViewBindings.findChildViewById(rootView, id);
      if (eyeValue == null) {
        break missingId;
      }

      id = R.id.freeCard;
      MaterialCardView freeCard = ViewBindings.findChildViewById(rootView, id);
      if (freeCard == null) {
        break missingId;
      }

      id = R.id.freeGrid;
      LinearLayout freeGrid = ViewBindings.findChildViewById(rootView, id);
      if (freeGrid == null) {
        break missingId;
      }

      id = R.id.freeNote;
      TextView freeNote = ViewBindings.findChildViewById(rootView, id);
      if (freeNote == null) {
        break missingId;
      }

      id = R.id.freeTitle;
      TextView freeTitle = ViewBindings.findChildViewById(rootView, id);
      if (freeTitle == null) {
        break missingId;
      }

      id = R.id.greeting;
      TextView greeting = ViewBindings.findChildViewById(rootView, id);
      if (greeting == null) {
        break missingId;
      }

      id = R.id.hero;
      LinearLayout hero = ViewBindings.findChildViewById(rootView, id);
      if (hero == null) {
        break missingId;
      }

      id = R.id.heroBar;
      LinearProgressIndicator heroBar = ViewBindings.findChildViewById(rootView, id);
      if (heroBar == null) {
        break missingId;
      }

      id = R.id.heroLabel;
      TextView heroLabel = ViewBindings.findChildViewById(rootView, id);
      if (heroLabel == null) {
        break missingId;
      }

      id = R.id.heroSub;
      TextView heroSub = ViewBindings.findChildViewById(rootView, id);
      if (heroSub == null) {
        break missingId;
      }

      id = R.id.heroValue;
      TextView heroValue = ViewBindings.findChildViewById(rootView, id);
      if (heroValue == null) {
        break missingId;
      }

      id = R.id.jars;
      LinearLayout jars = ViewBindings.findChildViewById(rootView, id);
      if (jars == null) {
        break missingId;
      }

      id = R.id.jarsTitle;
      TextView jarsTitle = ViewBindings.findChildViewById(rootView, id);
      if (jarsTitle == null) {
        break missingId;
      }

      id = R.id.loanRow;
      LinearLayout loanRow = ViewBindings.findChildViewById(rootView, id);
      if (loanRow == null) {
        break missingId;
      }

      id = R.id.mascot;
      ImageView mascot = ViewBindings.findChildViewById(rootView, id);
      if (mascot == null) {
        break missingId;
      }

      // Finding the WebView has no side effects. It was already created during inflation, so this
      // check costs only a tree search.
      id = R.id.mistakesWeb;
      WebView mistakesWeb = ViewBindings.findChildViewById(rootView, id);
      if (mistakesWeb == null) {
        break missingId;
      }

      id = R.id.owedValue;
      TextView owedValue = ViewBindings.findChildViewById(rootView, id);
      if (owedValue == null) {
        break missingId;
      }

      id = R.id.planCard;
      MaterialCardView planCard = ViewBindings.findChildViewById(rootView, id);
      if (planCard == null) {
        break missingId;
      }

      id = R.id.planSub;
      TextView planSub = ViewBindings.findChildViewById(rootView, id);
      if (planSub == null) {
        break missingId;
      }

      id = R.id.planTitle;
      TextView planTitle = ViewBindings.findChildViewById(rootView, id);
      if (planTitle == null) {
        break missingId;
      }

      id = R.id.promise;
      LinearLayout promise = ViewBindings.findChildViewById(rootView, id);
      if (promise == null) {
        break missingId;
      }

      id = R.id.requestCard;
      MaterialCardView requestCard = ViewBindings.findChildViewById(rootView, id);
      if (requestCard == null) {
        break missingId;
      }

      id = R.id.requestList;
      LinearLayout requestList = ViewBindings.findChildViewById(rootView, id);
      if (requestList == null) {
        break missingId;
      }

      id = R.id.requestSub;
      TextView requestSub = ViewBindings.findChildViewById(rootView, id);
      if (requestSub == null) {
        break missingId;
      }

      id = R.id.rewardNote;
      TextView rewardNote = ViewBindings.findChildViewById(rootView, id);
      if (rewardNote == null) {
        break missingId;
      }

      id = R.id.setupCard;
      MaterialCardView setupCard = ViewBindings.findChildViewById(rootView, id);
      if (setupCard == null) {
        break missingId;
      }

      id = R.id.setupMascot;
      ImageView setupMascot = ViewBindings.findChildViewById(rootView, id);
      if (setupMascot == null) {
        break missingId;
      }

      id = R.id.setupText;
      TextView setupText = ViewBindings.findChildViewById(rootView, id);
      if (setupText == null) {
        break missingId;
      }

      id = R.id.setupTitle;
      TextView setupTitle = ViewBindings.findChildViewById(rootView, id);
      if (setupTitle == null) {
        break missingId;
      }

      id = R.id.timeColumn;
      LinearLayout timeColumn = ViewBindings.findChildViewById(rootView, id);
      if (timeColumn == null) {
        break missingId;
      }

      // Like the others, timePage is checked only for its presence and type, not for where it sits
      // in the tree. Moving it elsewhere below the root does not affect binding.
      id = R.id.timePage;
      ScrollView timePage = ViewBindings.findChildViewById(rootView, id);
      if (timePage == null) {
        break missingId;
      }

      id = R.id.updateBar;
      LinearProgressIndicator updateBar = ViewBindings.findChildViewById(rootView, id);
      if (updateBar == null) {
        break missingId;
      }

      id = R.id.updateCard;
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.updateSub;
      TextView updateSub = ViewBindings.findChildViewById(rootView, id);
      if (updateSub == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      id = R.id.usageEmpty;
      TextView usageEmpty = ViewBindings.findChildViewById(rootView, id);
      if (usageEmpty == null) {
        break missingId;
      }

      id = R.id.usageList;
      LinearLayout usageList = ViewBindings.findChildViewById(rootView, id);
      if (usageList == null) {
        break missingId;
      }

      // From here to the end, the remaining lookups follow the same pattern. Any of them can still
      // abort binding after all the earlier views were found.
      id = R.id.versionFooter;
      TextView versionFooter = ViewBindings.findChildViewById(rootView, id);
      if (versionFooter == null) {
        break missingId;
      }

      id = R.id.walletCard;
      MaterialCardView walletCard = ViewBindings.findChildViewById(rootView, id);
      if (walletCard == null) {
        break missingId;
      }

      id = R.id.walletRate;
      TextView walletRate = ViewBindings.findChildViewById(rootView, id);
      if (walletRate == null) {
        break missingId;
      }

      id = R.id.walletValue;
      TextView walletValue = ViewBindings.findChildViewById(rootView, id);
      if (walletValue == null) {
        break missingId;
      }

      id = R.id.wechatNote;
      TextView wechatNote = ViewBindings.findChildViewById(rootView, id);
      if (wechatNote == null) {
        break missingId;
      }

      id = R.id.withdrawalRow;
      LinearLayout withdrawalRow = ViewBindings.findChildViewById(rootView, id);
      if (withdrawalRow == null) {
        break missingId;
      }

      // Final lookup. Reaching the return below means every required ID resolved to a view of the
      // expected type.
      id = R.id.withdrawalText;
      TextView withdrawalText = ViewBindings.findChildViewById(rootView, id);
      if (withdrawalText == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all lookups pass. A root of another class
      // therefore fails with ClassCastException here, even though every child view was found.
      return new ActivityMainBinding((LinearLayout) rootView, availValue, bottomNav, btnBorrow,
          btnExchange, btnLink, btnParent, btnRepay, btnRequest, btnSetup, btnUpdate, btnWithdraw,
          btnWithdrawalCancel, btnWithdrawalConfirm, carryNote, chipDay, chipRest, content,
          dateLine, eyeApps, eyeAppsTitle, eyeBar, eyeCard, eyeFrom, eyeHint, eyeTitle, eyeValue,
          freeCard, freeGrid, freeNote, freeTitle, greeting, hero, heroBar, heroLabel, heroSub,
          heroValue, jars, jarsTitle, loanRow, mascot, mistakesWeb, owedValue, planCard, planSub,
          planTitle, promise, requestCard, requestList, requestSub, rewardNote, setupCard,
          setupMascot, setupText, setupTitle, timeColumn, timePage, updateBar, updateCard,
          updateSub, updateTitle, usageEmpty, usageList, versionFooter, walletCard, walletRate,
          walletValue, wechatNote, withdrawalRow, withdrawalText);
    }
    // getResourceName turns the numeric ID held in id into its full package:type/entry name, so
    // the message is readable. It uses the root's Resources, which resolve the app's R.id values.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, matching the null lookup result that caused it. Only the
    // first failing ID is included, so fixing one missing view may expose the next one on the
    // following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

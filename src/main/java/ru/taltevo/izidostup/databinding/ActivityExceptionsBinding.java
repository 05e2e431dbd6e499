/*
 * Collects the views of the activity_exceptions layout into one object, with a final, typed field
 * for each of its nine required child views, so callers reach them without doing their own
 * lookups. The inflate methods create the layout and then pass its root to bind, while bind alone
 * can wrap a view that is already inflated. bind checks every required view before the constructor
 * runs, so a finished object never holds a null field.
 */
package ru.taltevo.izidostup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.taltevo.izidostup.R;

public final class ActivityExceptionsBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, returned by getRoot; bind casts the view it gets to LinearLayout,
   * so a layout with another root type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addSite;

  @NonNull
  public final LinearLayout appsList;

  @NonNull
  public final LinearLayout appsTab;

  @NonNull
  public final ImageView back;

  @NonNull
  public final EditText siteInput;

  @NonNull
  public final LinearLayout sitesList;

  @NonNull
  public final LinearLayout sitesTab;

  @NonNull
  public final TextView tabApps;

  @NonNull
  public final TextView tabSites;

  private ActivityExceptionsBinding(@NonNull LinearLayout rootView, @NonNull ImageView addSite,
      @NonNull LinearLayout appsList, @NonNull LinearLayout appsTab, @NonNull ImageView back,
      @NonNull EditText siteInput, @NonNull LinearLayout sitesList, @NonNull LinearLayout sitesTab,
      @NonNull TextView tabApps, @NonNull TextView tabSites) {
    this.rootView = rootView;
    this.addSite = addSite;
    this.appsList = appsList;
    this.appsTab = appsTab;
    this.back = back;
    this.siteInput = siteInput;
    this.sitesList = sitesList;
    this.sitesTab = sitesTab;
    this.tabApps = tabApps;
    this.tabSites = tabSites;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExceptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and the layout params from its XML are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExceptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False always goes to the inflater, so attaching happens only through addView below, while
    // the parent, if given, still shapes the root's layout params; with attachToParent true, a
    // null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_exceptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExceptionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // Every step stores its ID in id before the lookup, so a break leaves id naming the view that
    // was absent; only the first missing view in this order gets reported.
    missingId: {
      id = R.id.addSite;
      ImageView addSite = ViewBindings.findChildViewById(rootView, id);
      if (addSite == null) {
        break missingId;
      }

      id = R.id.appsList;
      LinearLayout appsList = ViewBindings.findChildViewById(rootView, id);
      if (appsList == null) {
        break missingId;
      }

      id = R.id.appsTab;
      LinearLayout appsTab = ViewBindings.findChildViewById(rootView, id);
      if (appsTab == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.siteInput;
      EditText siteInput = ViewBindings.findChildViewById(rootView, id);
      if (siteInput == null) {
        break missingId;
      }

      id = R.id.sitesList;
      LinearLayout sitesList = ViewBindings.findChildViewById(rootView, id);
      if (sitesList == null) {
        break missingId;
      }

      id = R.id.sitesTab;
      LinearLayout sitesTab = ViewBindings.findChildViewById(rootView, id);
      if (sitesTab == null) {
        break missingId;
      }

      id = R.id.tabApps;
      TextView tabApps = ViewBindings.findChildViewById(rootView, id);
      if (tabApps == null) {
        break missingId;
      }

      id = R.id.tabSites;
      TextView tabSites = ViewBindings.findChildViewById(rootView, id);
      if (tabSites == null) {
        break missingId;
      }

      return new ActivityExceptionsBinding((LinearLayout) rootView, addSite, appsList, appsTab,
          back, siteInput, sitesList, sitesTab, tabApps, tabSites);
    }
    // getResourceName maps the numeric ID back to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

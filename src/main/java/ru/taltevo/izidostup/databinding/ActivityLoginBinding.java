/*
 * Gives the activity_login layout a holder with final, typed fields for its nine required child
 * views, and keeps its ScrollView root for getRoot. Either inflate method builds the layout and
 * hands it to bind, and bind can also wrap a view inflated elsewhere. The constructor is private,
 * so bind is the only way an object is made, and it runs only after every required view was found.
 */
package ru.taltevo.izidostup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.taltevo.izidostup.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Set from the view handed to bind after a cast to ScrollView, so the layout must have a
   * ScrollView at its root or bind throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final EditText code;

  @NonNull
  public final TextView codeButton;

  @NonNull
  public final TextView codeError;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView loginButton;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView registerLink;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull ImageView back,
      @NonNull EditText code, @NonNull TextView codeButton, @NonNull TextView codeError,
      @NonNull EditText email, @NonNull TextView error, @NonNull TextView loginButton,
      @NonNull EditText password, @NonNull TextView registerLink) {
    this.rootView = rootView;
    this.back = back;
    this.code = code;
    this.codeButton = codeButton;
    this.codeError = codeError;
    this.email = email;
    this.error = error;
    this.loginButton = loginButton;
    this.password = password;
    this.registerLink = registerLink;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and attachToParent false, so the
    // root comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment never happens inside the inflater; when attachToParent is true, the root is added
    // with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // The labeled block lets any failed lookup jump past the constructor to the error code below,
    // with id still set to the ID that was not found.
    missingId: {
      id = R.id.back;
      // Each result is cast to its local variable's type, so a view of another class under this ID
      // fails with ClassCastException rather than the missing-view error.
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.codeButton;
      TextView codeButton = ViewBindings.findChildViewById(rootView, id);
      if (codeButton == null) {
        break missingId;
      }

      id = R.id.codeError;
      TextView codeError = ViewBindings.findChildViewById(rootView, id);
      if (codeError == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.loginButton;
      TextView loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.registerLink;
      TextView registerLink = ViewBindings.findChildViewById(rootView, id);
      if (registerLink == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, back, code, codeButton, codeError,
          email, error, loginButton, password, registerLink);
    }
    // Turns the failing ID into its resource name so the error names the view, for example back if
    // that view is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

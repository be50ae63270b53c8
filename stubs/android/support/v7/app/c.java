package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in: the support library's AlertDialog under the shortened names of a shrunk build, which
 * can't be had. Only the members the app calls; c.a hands on to the served
 * android.support.v7.app.AlertDialog.Builder to build the real dialog.
 */
public class c
{
	/** What the builder has been given. */
	public static class Params
	{
		/** The context. */
		public Context a;
		/** The title. */
		public CharSequence f;
		/** The negative button text. */
		public CharSequence k;
		/** The negative button listener. */
		public DialogInterface.OnClickListener l;
		CharSequence message;
		View view;
		CharSequence positiveText;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context)
		{
			a = context;
		}
	}

	/** The dialog builder. */
	public static class a
	{
		public final Params a;

		public a(Context context)
		{
			a = new Params(context);
		}

		/** Sets the message. */
		public a b(CharSequence message)
		{
			a.message = message;
			return this;
		}

		/** Sets the content view. */
		public a a(View view)
		{
			a.view = view;
			return this;
		}

		/** Adds the positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener)
		{
			a.positiveText = a.a.getText(android.R.string.ok);
			a.positiveListener = listener;
			return this;
		}

		/** Sets the cancel listener. */
		public a a(DialogInterface.OnCancelListener listener)
		{
			a.cancelListener = listener;
			return this;
		}

		/** Creates the dialog with all that was set. */
		public AlertDialog a()
		{
			return new AlertDialog.Builder(a.a)
				.setTitle(a.f)
				.setMessage(a.message)
				.setView(a.view)
				.setPositiveButton(a.positiveText, a.positiveListener)
				.setNegativeButton(a.k, a.l)
				.setOnCancelListener(a.cancelListener)
				.create();
		}
	}
}

/*
 * Shows a yes/no question in a dialog without a title bar and reports the answer through an
 * OnSelectOperationListener. The constructor sets up the window and layout, then fills in the
 * message and button texts. The listener can be set at any time before a button is pressed.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;

public class AskDialog extends Dialog {

	Context askContext;
	OnSelectOperationListener listener;



	public AskDialog(Context context, String title, String ask){

		super(context);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ask_dialog);
		askContext=context;
		initalize(title, ask);
	}

	private void initalize(String title,String ask){
		// the title row is hidden, so the title text is not shown
		View titleRow=(View)findViewById(R.id.askdialog_txt_title).getParent();
		titleRow.setVisibility(View.GONE);
		TextView txt_ask=(TextView)findViewById(R.id.askdialog_txt_msg);
		txt_ask.setText(ask);
		Button btn_yes=(Button)findViewById(R.id.askdialog_btn_yes);
		// Button labels come from the yes and no string resources, replacing whatever text the
		// layout set.
		btn_yes.setText(askContext.getResources().getString(R.string.yes));
		Button btn_no=(Button)findViewById(R.id.askdialog_btn_no);
		btn_no.setText(askContext.getResources().getString(R.string.no));

		// Yes reports 1 and No reports 0. Both dismiss the dialog whether or not a listener was
		// set, so without one the dialog just closes.
		findViewById(R.id.askdialog_btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.selectedOperation(1);
				dismiss();
			}
		});
		findViewById(R.id.askdialog_btn_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.selectedOperation(0);
				dismiss();
			}
		});
	}


	public void setListener(OnSelectOperationListener listener) {
		this.listener = listener;
	}
}

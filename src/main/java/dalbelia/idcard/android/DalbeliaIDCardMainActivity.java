package dalbelia.idcard.android;

import android.app.Activity;
import android.os.Bundle;

import com.solronix.business.R;

/**
 * Only inflates a layout; it holds no state and registers no listeners.
 */
public class DalbeliaIDCardMainActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business1);
	}
}

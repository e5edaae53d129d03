/*
 * Runs a full-screen scanner on the ZXing capture activity and returns the first decoded QR code
 * text to its caller. Both a decoded QR code and the close button end in closeActivity, which sets
 * the result.
 */
package com.telnofen.app.podosee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

public class QRCameraActivity extends CaptureActivity {

	   public void onCreate(Bundle savedInstanceState) {
           // Window features must be requested before any content is set, so these calls come
           // before super.onCreate and setContentView.
           requestWindowFeature(Window.FEATURE_NO_TITLE);
           getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_qrcamera);

		   setLayout();
	   }

	   public void setLayout()
	   {
		   ImageView closeBtn = (ImageView)findViewById(R.id.scan_close);
		   closeBtn.setOnClickListener(new View.OnClickListener() {

			   @Override
			   public void onClick(View v) {
				   closeActivity("");
			   }
		   });
	   }

    public void closeActivity(String qrcode)
    {
        Intent intent = getIntent();
        intent.putExtra("QRCode", qrcode);
        // An empty code, as the close button sends, reports cancellation but still carries the
        // extra.
        if(qrcode.length() > 0){
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
   public void handleDecode(Result rawResult, Bitmap barcode) {
	   // Other barcode formats are ignored, and scanning continues.
	   if(rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE){
		   closeActivity(rawResult.getText());
	   }		
   }
}

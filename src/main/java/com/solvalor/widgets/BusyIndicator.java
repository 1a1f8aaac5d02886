/*
 * Draws a looping spinner by swapping the currentPosition image through 17 drawables, pos_00 to
 * pos_16. startShowingBusyIndicator makes the views visible, creates a Handler on the caller's
 * looper and starts a worker thread; the worker picks each next frame and posts its id, and the
 * Handler sets the image. The volatile hasRendered flag is a handshake: the worker waits until the
 * previous frame is drawn before posting another, so at most one frame message is queued.
 * stopShowingBusyIndicator clears isBusy, which ends the worker loop, and drops the Handler.
 */
package com.solvalor.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvalor.pro1wifi.R;

public class BusyIndicator extends FrameLayout {
	
	private ImageView baseImage, currentPosition;
	private volatile boolean isBusy, hasRendered;  // written on the UI thread, polled by the worker
	private Handler handler;
	/**
	 * Only assigned when a worker starts; the loop ends through isBusy, not through this
	 * reference.
	 */
	private Thread t;
	
	public BusyIndicator(Context context) {
		super(context);
		inflateView(context);
	}

	public BusyIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView(context);
	}

	public BusyIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateView(context);
	}
	
	private void inflateView(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.busy_ind, this);
		// cache spinner views to avoid calling findViewById all the time
		baseImage = (ImageView) findViewById(R.id.baseImage);
		currentPosition = (ImageView) findViewById(R.id.currentLocation);
		// Starts hidden until startShowingBusyIndicator is called.
		setImagesVisible(View.GONE);
	}
	
	private void setImagesVisible(int visibility) {
		this.currentPosition.setVisibility(visibility);
		this.baseImage.setVisibility(visibility);
		this.setVisibility(visibility);
	}
	
	public void startShowingBusyIndicator(){
		if(!getIsBusy()){ // don't create a brand new handler, thread, etc if one is already running
			
			// Bound to the calling thread's looper, so this must be called from the UI thread for
			// the image to be set there.
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {

					super.handleMessage(msg);

					int id = msg.arg1;

					BusyIndicator.this.currentPosition.setImageDrawable(getResources()
							.getDrawable(id));
					// Releases the worker waiting in busyRunnable to pick the next frame.
					setHasRendered(true);
				}

			};
			setImagesVisible(View.VISIBLE);
			setBusy(true);
			t = new Thread(busyRunnable);
			t.start();
		}
	}
	
	public void stopShowingBusyIndicator(){
		// The worker sees isBusy false at its next loop check and returns; one last message may
		// still be dropped or drawn.
		setBusy(false);
		this.setVisibility(View.GONE);
		handler = null;
	}
	
	
	private void setBusy(final boolean isBusy) {

		if (this.isBusy != isBusy) {
			this.isBusy = isBusy;
		}
	}
	
	public boolean getIsBusy(){
		return isBusy;
	}

	private Runnable busyRunnable = new Runnable() {

		@Override
		public void run() {
			int position = 0;
			// Starting as rendered lets the first frame be sent without waiting.
			setHasRendered(true);
			while (getIsBusy()) {
				// Polls every 150 ms, which also sets the fastest frame rate.
				while (!getHasRendered()) {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}

				Message message = new Message();

				// Incremented before use, so the first frame is pos_01; after 16 it reaches 17 and
				// wraps to 0, giving 1, 2 … 16, 0, 1.
				position++;

				if (position >= 17) {
					position = 0;
				}

				int drawableId = R.drawable.pos_00;

				switch (position) {

				case 0:
					drawableId = R.drawable.pos_00;
					break;
				case 1:
					drawableId = R.drawable.pos_01;
					break;
				case 2:
					drawableId = R.drawable.pos_02;
					break;
				case 3:
					drawableId = R.drawable.pos_03;
					break;
				case 4:
					drawableId = R.drawable.pos_04;
					break;
				case 5:
					drawableId = R.drawable.pos_05;
					break;
				case 6:
					drawableId = R.drawable.pos_06;
					break;
				case 7:
					drawableId = R.drawable.pos_07;
					break;
				case 8:
					drawableId = R.drawable.pos_08;
					break;
				case 9:
					drawableId = R.drawable.pos_09;
					break;
				case 10:
					drawableId = R.drawable.pos_10;
					break;
				case 11:
					drawableId = R.drawable.pos_11;
					break;
				case 12:
					drawableId = R.drawable.pos_12;
					break;
				case 13:
					drawableId = R.drawable.pos_13;
					break;
				case 14:
					drawableId = R.drawable.pos_14;
					break;
				case 15:
					drawableId = R.drawable.pos_15;
					break;
				case 16:
					drawableId = R.drawable.pos_16;
					break;

				}
				// Cleared before sending so the next iteration waits for this frame to be drawn.
				setHasRendered(false);
				message.arg1 = drawableId;

				// Read once, because stopShowingBusyIndicator may clear the field meanwhile.
				Handler h = handler;
				if (h != null) {
					h.sendMessage(message);
				}

			}

		}

	};
	
	private boolean getHasRendered() {
		return hasRendered;
	}

	private void setHasRendered(boolean hasRendered) {
		this.hasRendered = hasRendered;
	}

	
	
	
	
}

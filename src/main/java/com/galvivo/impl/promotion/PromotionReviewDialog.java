package com.galvivo.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galvivo.helper.HiveDialog;

// 평점주기 다이얼로그
public class PromotionReviewDialog
{
	/**
	 * Static, so only one review dialog can be shown at a time across all instances. It is reset
	 * by dismissal, or when the posted show fails.
	 */
	private static boolean bShowing = false;

	private final HiveDialog reviewDialog;

	// Promotion에서 평점주기 Dialog 내부 로직처리에 사용하는 Listener
	// 사용자가 선택한 버튼에 따라 호출된다.
	public interface PromotionReviewDialogListener
	{
		public void onReview();	//review click
		public void onNext();	// next click, cancel
		public void onCancel();	// no click
		public void onDialogShow();
	};

	public PromotionReviewDialog(final Context context, final PromotionNetwork.ResponseReview responseApiReview, final PromotionReviewDialogListener listener)
	{

		HiveDialog.Builder builder = new HiveDialog.Builder(context);
		builder.setTitle(responseApiReview.label_title);
		builder.setMessage(responseApiReview.label_msg);

		// Button1 maps to next, button2 to no, and button3 to ok. The listener methods are named
		// differently from the buttons.
		builder.setButton1(responseApiReview.label_next, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					listener.onNext();
				}
			}
		});

		builder.setButton2(responseApiReview.label_no, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					// 싫어요.
					listener.onCancel();
				}
			}
		});
		builder.setButton3(responseApiReview.label_ok, new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// 스토어 페이지 열기
				if (TextUtils.isEmpty(responseApiReview.url) == false)
				{
					// The store page is opened outside any Activity, so FLAG_ACTIVITY_NEW_TASK is
					// needed for a non-Activity context.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseApiReview.url));
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						context.startActivity(marketIntent);
					}
					catch (Exception e)
					{
						// A failure to start the activity is logged only; onReview is still
						// called.
						e.printStackTrace();
					}
				}

				if (listener != null)
				{
					// 칭찬. 평점주기 페이지 이동.
					listener.onReview();
				}
			}
		});

		reviewDialog = builder.create();
		// cancel 가능한 다이얼로그 및 cancel시 액션 처리
		reviewDialog.setCancelable(true);
		reviewDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				if (listener != null)
				{
					// Cancelling with back or an outside touch counts as "next", not "no".
					listener.onNext();
				}
			}
		});

		reviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				bShowing = false;
			}
		});

		reviewDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				if (listener != null)
				{
					listener.onDialogShow();
				}
			}
		});
	}

	// 평점주기 Dialog 화면 보여줌.
	public void show()
	{
		if (!bShowing)
		{
			// The flag is set before the posted show runs, so repeated calls before the dialog
			// appears cannot queue a second show.
			bShowing = true;
			// Posted to the main looper so that show() can be called from any thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						reviewDialog.show();
					} catch (Exception e) {
						bShowing = false;
						e.printStackTrace();
					}
				}
			});
		}
	}
}

/*
 * Builds every row of a game list in code and wires each row's progress button to launch the game,
 * manage its download, or open the installer. Row sizes come from the activity's content size and
 * the scale factors, and icons load through a Volley ImageLoader. Each bind checks whether the
 * game is installed by resolving an activity for an action built from its appId. If it is not
 * installed, the bind looks up the download by URL in DownloadManager. For an existing download,
 * the bind swaps in a DownloadRequestCallBack tagged with the row's holder, so progress events
 * repaint the button through the holder's update and refresh. Tapping the row itself opens a
 * GameDetailView through the activity.
 */
package com.ixnovio.platform.dashboard.gamelist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadInfo;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadManager;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadProgressButton;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadService;
import com.ixnovio.platform.dashboard.gamelist.secondary.GameDetailView;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.http.NetworkHelper;
import com.ixnovio.platform.helper.ui.CornerImageView;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The deprecation warnings come from setBackgroundDrawable and Resources.getDrawable(int), both
 * used below.
 */
@SuppressWarnings("deprecation")
public class GameListAdapter extends ArrayAdapter<GameListModel> {
	/**
	 * A relative folder; the download code prefixes it with "/sdcard/" and appends "cn/" to get
	 * the download directory.
	 */
	private static final String PATH = "com.ixnovio.platform/download/";
	/**
	 * Design pixel values are multiplied by these factors; with scale_w 1.5 the 190-unit button
	 * becomes 285 px wide.
	 */
	private float scale_w;
	private float scale_h;
	/**
	 * Read from the activity once in the constructor; every row and item width below is derived
	 * from width_.
	 */
	private int width_;
	private int height_;
	private boolean isLandscape;
	private boolean isPaused = true;
	private int percentage = 0;
	private ImageLoader loader;
	/**
	 * Refilled from downloadManager on every initDownloadInfo call, so it reflects the manager's
	 * list at the last lookup.
	 */
	private List<DownloadInfo> downloadInfoList;
	// 本地下载管理
	private DownloadManager downloadManager;
	// 下载的地址和appid对应关联
	private HashMap<String, String> appIdMap = new HashMap<String, String>();
	private static final String TAG = "CNGameListAdapter";
	private KNPlatformDashboardActivity activity;
	private boolean isDownload;
	private Handler handler;
	/**
	 * Reassigned on every getView call, so it refers to the row bound most recently.
	 */
	private DownloadItemViewHolder holder;

	/**
	 * The ImageLoader combines the shared request queue with the LruImageCache singleton, so icons
	 * are cached across rows and rebinds.
	 */
	public GameListAdapter(KNPlatformDashboardActivity activity, Handler handler, List<GameListModel> models, boolean isLandscape, float scale_w, float scale_h) {
		super(activity, 0, models);
		this.activity = activity;
		this.handler = handler;
		width_ = activity.getContentWidth();
		height_ = activity.getContentHeight();
		this.scale_w = scale_w;
		this.scale_h = scale_h;
		this.isLandscape = isLandscape;
		loader = new ImageLoader(NetworkHelper.getRequestQueue(activity), LruImageCache.getInstance());
		downloadManager = DownloadService.getDownloadManager(activity);
		downloadInfoList = downloadManager.getDownloadInfoList();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GameListModel model = getItem(position);

		holder = null;
		// 当前下载的任务
		DownloadInfo downLoadInfo = initDownloadInfo(model.getDownloadUrl());
		final ImageLoader loader = this.loader;
		// 添加下载按钮
		int run_ch = (int) (158f * scale_h);
		int run_w = (int) (190f * scale_w);
		int run_h = (int) (59f * scale_w);

		// Records URL to appId on every bind; if two games share a download URL, the later bind
		// overwrites the earlier one.
		appIdMap.put(model.getDownloadUrl(), model.getAppId());

		LayoutParams lparams1 = new LayoutParams(run_w, run_h);
		lparams1.leftMargin = (int) (30f * scale_w);
		lparams1.topMargin = (int) ((run_ch - run_h) / 2f);

		final DownloadProgressButton runButton = new DownloadProgressButton(
				getContext(), null, android.R.attr.progressBarStyleHorizontal);
		runButton.setHorizontalScrollBarEnabled(true);

		runButton.width = run_w;
		runButton.height = run_h;
		runButton.textSize = run_h / 2;
		runButton.setIndeterminate(false);
		runButton.setProgressDrawable(KNPlatformResource.getInstance().getDrawable(activity,
				"k9_download_progressbar"));
		runButton.setIndeterminateDrawable(activity.getResources().getDrawable(
				android.R.drawable.progress_indeterminate_horizontal));
		runButton.setMinimumHeight(20);

		runButton.setLayoutParams(lparams1);

		final View view;
		// A view is reused only if its tag is one of our holders; any other convertView is ignored
		// and a full row is built.
		if (convertView != null && convertView.getTag() instanceof DownloadItemViewHolder) {
			view = convertView;
			holder = (DownloadItemViewHolder) convertView.getTag();
			// The recycled row's old button is removed before the new one goes in, so the
			// container holds exactly one button.
			holder.runContainer.removeAllViews();
			holder.runButton = runButton;
			holder.runContainer.addView(holder.runButton, lparams1);
		} else {
			holder = new DownloadItemViewHolder();

			int height = (int) (158f * scale_h);
			int gh = (int) (120f * scale_h);

			int gw = (int) (120f * scale_h);
			// Example with width_ 1080 and both scales at 1: width 1040, iconW 160, timeButton_w
			// 250, so the middle column gets 630 px.
			int width = width_ - (int) (40f * scale_w);
			int iconW = (int) (40f * scale_w + gw);
			int iconH = (int) (158f * scale_h);
			int timeButton_w = (int) (250f * scale_w);
			int middle_w = width - timeButton_w - iconW;
			int middle_h = (int) (158f * scale_h);
			int gameNameButton_h = (int) (30f * scale_h);
			int timeButton_h = (int) (24f * scale_h);

			//注入存储的图片全局类
			holder.loader = loader;

			RelativeLayout root = new RelativeLayout(getContext());
			AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(width_, height);
			root.setLayoutParams(lparams);
			root.setBackgroundColor(UIUtils.CN_BG_WHITE);

			// game item
			LayoutParams lparams2 = new LayoutParams(width, height);
			lparams2.leftMargin = (int) (20f * scale_w);
			lparams2.topMargin = 0;
			LinearLayout frameLayout = new LinearLayout(getContext());
			frameLayout.setOrientation(LinearLayout.HORIZONTAL);
			// In landscape the corner radius follows the vertical scale, otherwise the horizontal
			// one.
			float roundCorner = isLandscape ? 5f * scale_h : 5f * scale_w;

			frameLayout.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, roundCorner,
					UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));

			final CornerImageView imageView = new CornerImageView(getContext(), 28f * scale_h);
			RelativeLayout iconContainer = new RelativeLayout(getContext());
			iconContainer.setLayoutParams(new LayoutParams(iconW, iconH));
			iconContainer.setBackgroundColor(Color.TRANSPARENT);
			LayoutParams lp = new LayoutParams(gw, gh);
			lp.leftMargin = (int) (20f * scale_w);
			// Centres the icon vertically: with scale_h 1, (158 - 120) / 2 = 19.
			lp.topMargin = (int) ((height - gh / 1f) / 2f);
			iconContainer.addView(imageView, lp);
			holder.gameIcon = imageView;

			// middle container
			LinearLayout middle = new LinearLayout(getContext());
			LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(middle_w, middle_h);
			middle.setLayoutParams(lvp);
			middle.setOrientation(LinearLayout.VERTICAL);

			// The middle column is split into two halves. The name is bottom-aligned in the upper
			// half and the player count top-aligned in the lower half, so the two lines meet at
			// the centre.
			LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(middle_w, middle_h / 2);
			TextView gameNameButton = new TextView(getContext());
			gameNameButton.setLayoutParams(lp5);
			gameNameButton.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			gameNameButton.setTextColor(UIUtils.TEXT_SOLID_COLOR);
			gameNameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameNameButton_h);
			gameNameButton.setBackgroundColor(Color.TRANSPARENT);
			holder.appName = gameNameButton;
			middle.addView(gameNameButton);

			LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(middle_w, (int) (middle_h / 2d));
			TextView timeButton = new TextView(getContext());
			timeButton.setLayoutParams(lp6);
			timeButton.setGravity(Gravity.TOP | Gravity.LEFT);
			timeButton.setBackgroundColor(Color.TRANSPARENT);
			timeButton.setTextColor(UIUtils.TEXT_COLOR);
			timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeButton_h);
			middle.addView(timeButton);
			holder.timeButton = timeButton;

			// The button column is 250 design units wide and a full row tall; the button sits
			// inside it at lparams1's margins.
			LayoutParams lparams3 = new LayoutParams(timeButton_w, run_ch);
			RelativeLayout runContainer = new RelativeLayout(getContext());
			runContainer.setLayoutParams(lparams3);
			holder.runButton = runButton;
			runContainer.addView(holder.runButton, lparams1);
			holder.runContainer = runContainer;

			frameLayout.addView(iconContainer);
			frameLayout.addView(middle);
			frameLayout.addView(runContainer);

			root.addView(frameLayout, lparams2);
			view = root;
			// Tagging the root with the holder is what lets the reuse branch above recognise this
			// row later.
			view.setTag(holder);
		}


		// The placeholder and error image are the same resource.
		holder.gameIcon.setDefaultImageResId(KNPlatformResource.getInstance().getDrawableResourceId(
				getContext(), "k9_game_list_default_icon"));
		holder.gameIcon.setErrorImageResId(KNPlatformResource.getInstance().getDrawableResourceId(getContext(),
				"k9_game_list_default_icon"));
		holder.gameIcon.setImageUrl(model.getUrl(), holder.loader);

		// Marks the button container with the download URL it currently shows.
		holder.runContainer.setTag("url:" + model.getDownloadUrl());

		holder.appName.setText(model.getAppName());

		//判断是否已经安装了
		final Intent intent = new Intent();
		// A game counts as installed when some activity answers this action with the DEFAULT
		// category. The same intent is reused to launch it.
		intent.setAction("com.ixnovio.k"+model.getAppId());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		List<ResolveInfo> resolveInfos = getContext().getPackageManager().queryIntentActivities(intent,0);


		// For a known download, the callback's user tag becomes this row's holder. For
		// ManagerCallBack, the base callback is also replaced, so later progress events repaint
		// this row instead of one it was bound to before.
		if (downLoadInfo != null) {
			HttpHandler<File> handler = downLoadInfo.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
				}
				callBack.setUserTag(holder);
			}
			// Paints the button from the download's current state and progress right away, before
			// any callback fires.
			holder.update(downLoadInfo, holder.runButton);
		}

		// An installed game takes priority over any download state: the button shows full and
		// launches the game.
		if (resolveInfos.size() > 0)
		{
			runButton.isInstallFinish = true;
			runButton.setProgress(100);
			runButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Context context = getContext();
					try {
						context.startActivity(intent);
					}catch (ActivityNotFoundException e)
					{
						Toast.makeText(context,KNPlatformResource.getInstance().getString(
								context,"k9_gamelist_failed_to_start_activity"),Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});
		}else {
			runButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The download is looked up again at click time, because its state may have
					// changed since the row was bound.
					DownloadInfo downLoadInfo = initDownloadInfo(model
							.getDownloadUrl());
					if (downLoadInfo == null) {

						KLog.e(TAG, "null download info");
						String fileName = NetworkHelper.getFileNameFromUrl(
								model.getDownloadUrl(), ".apk"); // 格式
						String RESOURCE_PATH = "/sdcard/" + PATH + "cn/";
						String filePath = RESOURCE_PATH + File.separator
								+ fileName;
						File temp = new File(RESOURCE_PATH);
						// The download directory is created before the download is queued.
						if (!temp.exists()) {
							temp.mkdirs();
						}
						try {
							downloadManager.addNewDownload(
									model.getDownloadUrl(), fileName,
									RESOURCE_PATH + fileName, true,
									false,
									new RequestCallBack<File>(temp) {
										@Override
										public void onLoading(long total,
												long current,
												boolean isUploading) {
											// Example: 512 of 2048 bytes gives 25, written
											// straight onto this row's button.
											percentage = (int) (current * 100 / total);
											runButton.setProgress(percentage);
											super.onLoading(total, current,
													isUploading);
										}

										@Override
										public void onSuccess(
												ResponseInfo<File> responseInfo) {
											KLog.d("test", "download success");
										}

										@Override
										public void onFailure(
												HttpException error, String msg) {
											KLog.e("test", "download fail:"
													+ msg + ";error:" + error);
										}
									});
						} catch (DbException e) {
							e.printStackTrace();
						}

					} else {
						HttpHandler.State clickState = downLoadInfo.getState();
						KLog.e("test", "clickState:" + clickState);

						// A running download is stopped, and a failed or cancelled one is resumed
						// with a row-refreshing callback. A finished one opens the package
						// installer; any other state does nothing.
						switch (clickState) {
							case WAITING:
							case STARTED:
							case LOADING:
								try {
									downloadManager.stopDownload(downLoadInfo);
									// Redrawing the list rebinds rows through getView, which
									// repaints them from the new state.
									notifyDataSetChanged();
								} catch (DbException e) {
									LogUtils.e(e.getMessage(), e);
								}
								break;
							case FAILURE:
							case CANCELLED:
								try {
									downloadManager.resumeDownload(downLoadInfo,
											new DownloadRequestCallBack());
								} catch (DbException e) {
									LogUtils.e(e.getMessage(), e);
								}
								notifyDataSetChanged();
								break;
							case SUCCESS:
								runButton.setProgress(100);
								//进行安装apk

								Context context = getContext();
								String fileName = NetworkHelper.getFileNameFromUrl(
										model.getDownloadUrl(), ".apk"); // 格式
								String RESOURCE_PATH = "/sdcard/" + PATH + "cn/";
								String filePath = RESOURCE_PATH + File.separator
										+ fileName;
								// Points at the file under the same directory and URL-derived name
								// used when the download was added.
								File file = new File(filePath);
								Intent mintent = new Intent(Intent.ACTION_VIEW);
								mintent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
								context.startActivity(mintent);
								break;
								default:
									break;

						}

					}

				}

			});

		}

		// Shows the player count followed by a localised suffix.
		holder.timeButton.setText(
				String.valueOf(model.getUser_num())
						+ KNPlatformResource.getInstance().getString(
						activity, "k9_gamelist_app_players"));

		// Tapping anywhere on the row outside the button logs an analytics event and forwards the
		// activity to the detail view for this appId.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KLog.d(TAG, "appid: " + model.getAppId() + "====" + model.getAppName());
				LYPlatformAnalytics.onEvent(activity, "gamelist_item_click", null);

				String appid = model.getAppId();
				GameDetailView gameDetailView = new GameDetailView(activity,
						handler, appid);
				gameDetailView.createView();

				activity.forward(gameDetailView.getFrameBound());
			}

		});
		return view;
	}

	/**
	 * userTag is set in getView to the row's DownloadItemViewHolder; each event repaints that
	 * holder's button from its stored DownloadInfo.
	 */
	private class DownloadRequestCallBack extends RequestCallBack<File> {
		/**
		 * Does nothing until getView has set a user tag, so events that arrive before any bind are
		 * dropped.
		 */
		private void refreshListItem() {
			if (userTag == null) {
				return;
			}
			DownloadItemViewHolder holder = null;
			if(userTag != null){
				holder = (DownloadItemViewHolder) userTag;
			}
			if (holder == null) {
				return;
			}

			holder.update(holder.downloadInfo, holder.runButton);
		}
		@Override
		public void onStart() {
			KLog.e("test", "onStart()");
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			KLog.e("test", "onLoading()");
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			KLog.e("test", "onSuccess()");

			DownloadItemViewHolder holder = null;
			if(userTag != null){
				holder = (DownloadItemViewHolder) userTag;
			}
			if (holder == null) {
				return;
			}

			// Opens the package installer on the downloaded file's name, taken from the response,
			// in the download directory.
			Context context = getContext();
			String fileName = responseInfo.result.getName();
			String RESOURCE_PATH = "/sdcard/" + PATH + "cn/";
			String filePath = RESOURCE_PATH + File.separator	+ fileName;
			File file = new File(filePath);
			Intent mintent = new Intent(Intent.ACTION_VIEW);
			mintent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(mintent);


		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}

		/**
		 * A cancelled download is repainted so the button shows the stopped state.
		 */
		@Override
		public void onCancelled() {
			refreshListItem();
		}

	}

	/**
	 * Scans the manager's list in order and keeps the last entry whose URL matches. It returns
	 * null when the URL is null or nothing matches.
	 */
	private DownloadInfo initDownloadInfo(String url) {
		// 当前下载的任务
		DownloadInfo downLoadInfo = null;
		// 当前本地得到的下载列表
		downloadInfoList = downloadManager.getDownloadInfoList();

		if (url != null) {
			for (int i = 0; i < downloadInfoList.size(); i++) {
				if (url.equals(downloadInfoList.get(i).getDownloadUrl())) {
					downLoadInfo = downloadInfoList.get(i);
				}
			}

		} else {
			return downLoadInfo;
		}
		return downLoadInfo;

	}

	/**
	 * Keeps a row's views and its current download together, so download callbacks can repaint the
	 * row without another lookup.
	 */
	public class DownloadItemViewHolder {
		public NetworkImageView gameIcon = null;
		public TextView appName = null;
		TextView timeButton = null;
		RelativeLayout runContainer = null;
		ImageLoader loader = null;
		public DownloadInfo downloadInfo = null;
		public DownloadProgressButton runButton = null;
		public TextView players;

		/**
		 * Both fields are stored before the null check, so passing null clears stale download info
		 * without repainting.
		 */
		public void update(DownloadInfo downloadInfo,
				DownloadProgressButton runButton) {
			this.runButton = runButton;
			this.downloadInfo = downloadInfo;

			if (runButton == null || downloadInfo == null) {
				return;
			}
			refresh();
		}

		/**
		 * Progress percent is progress * 100 / length, or 0 while the length is still 0; 3,000,000
		 * of 12,000,000 bytes gives 25. WAITING and CANCELLED mark the button stopped, and the
		 * other painted states mark it running.
		 */
		private void refresh() {

			long fileLength = downloadInfo.getFileLength();
			long fileProgress = downloadInfo.getProgress();
			HttpHandler.State state = downloadInfo.getState();
			KLog.e("test", "refreshState:" + state);
			switch (state) {
			case WAITING:
				runButton.isStop = true;
				runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength)
								: 0);

				break;
			case STARTED:

				runButton.isStop = false;
				runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength)
						: 0);
				// STARTED and CANCELLED also redraw the whole list, which rebinds every visible
				// row through getView.
				notifyDataSetChanged();

				break;
			case LOADING:
				runButton.isStop = false;
				runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength)
						: 0);

				break;
			case CANCELLED:
				runButton.isStop = true;
				runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength)
						: 0);
				notifyDataSetChanged();

				break;
			case SUCCESS:
				runButton.isStop = false;
				runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength)
						: 0);
				break;
			// A failed download leaves the button's progress and stop flag as they were.
			case FAILURE:
			default:
				break;
			}
		}
	}
}

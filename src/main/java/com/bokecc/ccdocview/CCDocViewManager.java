/*
 * Keeps one process-wide manager that takes live document events from the atlas client and replays
 * the room's document history into the attached views. The constructor registers a listener with
 * the client. Image page changes and PPT step changes update the backgrounds and, for TALKER or
 * INSPECTOR roles, rebuild or update the shared docInfo record. Drawing data is posted to a
 * main-looper Handler that forwards it to docView. Until setDocHistory attaches the views, page
 * and drawing events are dropped. The history response applies the latest page change, then the
 * latest animation step, then all drawing data, in that order.
 */
package com.bokecc.ccdocview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bokecc.sskt.base.CCAtlasClient;
import com.bokecc.sskt.base.IDocView;
import com.bokecc.sskt.base.IPPTView;
import com.bokecc.sskt.base.doc.DocInfo;
import com.bokecc.sskt.base.doc.PageInfo;
import com.bokecc.sskt.base.exception.ApiException;
import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;
import com.bokecc.sskt.base.net.EasyResponse;
import com.bokecc.sskt.base.util.LogUtil;
import com.bokecc.sskt.base.util.ParseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档操作管理类
 */

public class CCDocViewManager {
	/**
	 * Created on first getInstance call; reset() clears it, so the next call builds a fresh
	 * manager that registers its own listener.
	 */
	private static CCDocViewManager instance;//懒汉式单例

	private CCAtlasClient atlasClient;
	/**
	 * Collects each history request started by setDocHistory.
	 */
	private List<EasyCall> calls;
	private ViewInfoApi docHistoryRequester;//获取文档历史网络请求工具类
	private IDocView docView;//白板回调接口
	private IPPTView pptView;//PPT回调接口

	/**
	 * Bound to the main looper, so drawContent runs on the UI thread whichever thread delivered
	 * the data.
	 */
	private DocViewHandler handler;
	/**
	 * Only filled for TALKER and INSPECTOR roles; each page change replaces the whole object, and
	 * step changes then update it.
	 */
	private DocInfo docInfo;//记录当前文档的fileName、docId、pageTotalNum、position、roomId等信息

	public static CCDocViewManager getInstance() {
		if (instance == null) {
			synchronized (CCDocViewManager.class) {
				if (instance == null) {
					instance = new CCDocViewManager();
				}
			}
		}
		return instance;
	}

	private CCDocViewManager() {
		atlasClient = CCAtlasClient.getInstance();
		handler = new DocViewHandler(Looper.getMainLooper());
		docHistoryRequester = ViewInfoApi.getInstance();
		calls = new ArrayList<>();
		// Registration happens once per instance, since it is done only here.
		registerDocViewListener();
	}

	/**
	 * 注册白板监听(图片翻页、PPT翻页、画点)
	 */
	private void registerDocViewListener() {
		atlasClient.setOnDocViewListener(docViewListener);
	}

	/**
	 * 在主线程还原画点的Handler
	 */
	private final class DocViewHandler extends Handler {
		DocViewHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (docView == null) {
				return;
			}
			// A JSONObject comes from live onDrawData and a JSONArray from history sendDrawData;
			// the object's type, not msg.what, picks the drawContent overload.
			if (msg.obj instanceof JSONObject) {
				docView.drawContent((JSONObject) msg.obj);
			} else if (msg.obj instanceof JSONArray) {
				docView.drawContent((JSONArray) msg.obj);
			}
		}
	}


	/**
	 * 白板(图片、画点)、PPT文档翻页回调
	 */
	private CCAtlasClient.OnDocViewListener docViewListener = new CCAtlasClient.OnDocViewListener() {

		/**
		 * 图片文档翻页
		 */
		@Override
		public void onImageView(String data) {
			try {
				if (docView == null) {
					return;
				}
				LogUtil.e("ContentValues", data);
				JSONObject pageJsonObject = new JSONObject(data);
				PageInfo pageInfo = new PageInfo(pageJsonObject.getJSONObject("value"));
				// totalPage is read from the same "value" object that PageInfo was built from, so
				// the two always describe the same event.
				int totalPage = pageJsonObject.getJSONObject("value").getInt("totalPage");

				if (atlasClient.getRole() == CCAtlasClient.TALKER || atlasClient.getRole() == CCAtlasClient.INSPECTOR) {
					docInfo = new DocInfo();
					docInfo.setDocId(pageInfo.getDocId());
					docInfo.setName(pageInfo.getFileName());
					docInfo.setPageTotalNum(totalPage);
					docInfo.setUseSDK(pageInfo.isUseSDK());
					ArrayList<String> allImgUrls = new ArrayList<>();//初始化图片路径数组
					// Builds one image URL per page index from 0 to totalPage-1; for example,
					// totalPage 3 gives .../0.jpg, .../1.jpg and .../2.jpg. The room segment is
					// cut from the current page URL, from the end of the fixed prefix up to index
					// 65.
					for (int i = 0; i < totalPage; i++) {
						String roomid = pageInfo.getPageUrl().substring("http://images.docs.example/image/".length(), 65);
						String imgUrl = "http://images.docs.example/image/" + roomid + "/" + pageInfo.getDocId() + "/" + i + ".jpg";
						allImgUrls.add(imgUrl);
					}
					docInfo.setPosition(pageInfo.getPageIndex());
					docInfo.setAllImgUrls(allImgUrls);
				}

				//设置背景文档
				docView.setDocBackground(pageInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * PPT文档翻页
		 */
		@Override
		public void onWebView(String data) {
			try {
				if (docView == null) {
					return;
				}
				LogUtil.e("ContentValues", data);
				JSONObject pageJsonObject = new JSONObject(data);
				JSONObject pageValue = pageJsonObject.getJSONObject("value");
				// Renames the remote keys to the docid, step and page keys passed to the PPT view.
				JSONObject animation = new JSONObject();
				animation.put("docid", pageValue.get("docid"));
				animation.put("step", pageValue.get("step"));
				animation.put("page", pageValue.get("page"));

				// The step is kept only once an earlier page change has created docInfo for these
				// roles.
				if ((atlasClient.getRole() == CCAtlasClient.TALKER || atlasClient.getRole() == CCAtlasClient.INSPECTOR) && docInfo != null) {
					docInfo.setStep(animation.getInt("step"));
				}
				//设置背景动画
				pptView.setPPTDocBackground(animation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 画笔内容更改
		 */
		@Override
		public void onDrawData(String drawData) {
			try {
				LogUtil.e("ContentValues", drawData);
				if (docView == null) {
					return;
				}
				JSONObject json = new JSONObject(drawData);
				// what is set to 1 here, but the handler dispatches only on the type of obj.
				Message message = new Message();
				message.obj = json.getJSONObject("value").getJSONObject("data");
				message.what = 1;
				handler.sendMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 设置白板、PPT文档视图
	 * (包括文档历史 步数、文档和画笔)
	 */
	public void setDocHistory(IDocView docView, IPPTView pptView) {
		// The views are stored before the request starts, so live events that arrive while history
		// loads are already routed to them.
		this.docView = docView;
		this.pptView = pptView;

		//获取文档历史 步数、文档和画笔
		EasyCall getDocHistoryCall = docHistoryRequester.getViewInfo(
				atlasClient.getUserId(),
				atlasClient.getRoomId(),
				atlasClient.getInteractBean().getUserSessionId(),
				new EasyCallback() {
					// Failures are ignored; the views keep whatever live events have set.
					@Override
					public void onFailure(EasyCall call, Throwable exception) {
					}

					@Override
					public void onResponse(EasyCall call, EasyResponse response) {
						try {
							// Page change runs first because it creates docInfo, which
							// applyAnimation then updates with the step; drawing data is posted
							// last.
							JSONObject docHistoryData = ParseUtil.parseDocHistoryInfo(response.string());
							//应用页面切换
							applyPageChange(docHistoryData.getJSONArray("pageChange"));
							//应用步数
							applyAnimation(docHistoryData.getJSONArray("pageChange"), docHistoryData.getJSONArray("animation"));
							//应用绘制点数据
							sendDrawData(docHistoryData.getJSONArray("draw"));
						} catch (JSONException | ApiException e) {
							e.printStackTrace();
						}
					}
				});
		calls.add(getDocHistoryCall);
	}

	/**
	 * 应用文档状态
	 */
	private void applyPageChange(JSONArray pageChangeInfo) throws JSONException {
		try {
			if (pageChangeInfo.length() > 0) {
				// Only the last entry is used, as it holds the latest page state.
				JSONObject pageChangeObject = (JSONObject) pageChangeInfo.get(pageChangeInfo.length() - 1);
				int pageTotalNum = pageChangeObject.getInt("docTotalPage");
				PageInfo pageInfo = new PageInfo();
				pageInfo.setHistoryPageInfo(pageChangeObject);

				if (atlasClient.getRole() == CCAtlasClient.TALKER || atlasClient.getRole() == CCAtlasClient.INSPECTOR) {
					docInfo = new DocInfo();
					docInfo.setDocId(pageInfo.getDocId());
					docInfo.setName(pageInfo.getFileName());
					docInfo.setPageTotalNum(pageTotalNum);
					docInfo.setRoomId(atlasClient.getRoomId());
					docInfo.setUseSDK(pageInfo.isUseSDK());
					ArrayList<String> allImgUrls = new ArrayList<>();
					for (int i = 0; i < pageTotalNum; i++) {
						String roomid = pageInfo.getPageUrl().substring("http://images.docs.example/image/".length(), 65);
						String imgUrl = "http://images.docs.example/image/" + roomid + "/" + pageInfo.getDocId() + "/" + i + ".jpg";
						allImgUrls.add(imgUrl);
					}
					docInfo.setAllImgUrls(allImgUrls);
					docInfo.setPosition(pageInfo.getPageIndex());
				}
				docView.setDocBackground(pageInfo);
			}
		} catch (JSONException e) {
			// A parse error here is logged and swallowed, so the animation and drawing steps still
			// run.
			Log.i("ContentValues", "parseLogin: " + e);
		}
	}

	/**
	 * 应用动画
	 *
	 * @throws JSONException
	 */
	private void applyAnimation(JSONArray pageChangeInfo, JSONArray animationInfo) throws JSONException {
		// If either array is empty, nothing is sent to the PPT view.
		if (pageChangeInfo.length() > 0 && animationInfo.length() > 0) {
			JSONObject pageChangeObject = (JSONObject) pageChangeInfo.get(pageChangeInfo.length() - 1);
			JSONObject animationObject = (JSONObject) animationInfo.get(animationInfo.length() - 1);
			// The step is applied only when it targets the same doc and page as the last page
			// change and is not older than it. For example, a page change at time 100 with an
			// animation at 120 on the same page applies; an animation at 90 falls to the else
			// branch.
			if (pageChangeObject.getString("docId").equals(animationObject.getString("docId")) &&
					pageChangeObject.getString("pageNum").equals(animationObject.getString("pageNum")) &&
					pageChangeObject.getInt("time") <= animationObject.getInt("time")) {

				JSONObject animation = new JSONObject();
				animation.put("docid", animationObject.get("docId"));
				animation.put("step", animationObject.get("step"));
				animation.put("page", animationObject.get("pageNum"));

				if (atlasClient.getRole() == CCAtlasClient.TALKER || atlasClient.getRole() == CCAtlasClient.INSPECTOR) {
					docInfo.setStep(animation.getInt("step"));
				}
				//设置PPT历史动画
				pptView.setPPTHistory(animation);
			} else {
				Log.e("ContentValues", "not available animation data");
				// A mismatched or stale step clears the PPT animation state instead of restoring
				// it.
				pptView.setNOPPTDocBackground();
			}
		}
	}

	/**
	 * 切换到主线程绘制画点
	 *
	 * @param drawData 历史画点数据
	 * @throws JSONException
	 */
	private void sendDrawData(JSONArray drawData) throws JSONException {
		Message message = new Message();
		message.obj = drawData;
		message.what = 0;
		// Posting defers the history drawing to the main thread, after the backgrounds set above.
		handler.sendMessage(message);
	}

	/**
	 * 重置文档管理
	 */
	public void reset() {
		// Only the static reference is cleared; this object's fields are left as they are.
		instance = null;
	}
}

/*
 * Renders a node tree on a SurfaceView from a background thread at a fixed rate, and hands touches
 * to that tree. attach stores the activity, a new Handler, the resources and the root GroupNode,
 * then registers this view as the holder callback. surfaceCreated keeps the holder and calls
 * start, which schedules drawFrame on a single-thread executor. The first frame that gets a canvas
 * builds the ViewContext and attaches the tree. Later frames pass queued touch events to the root
 * before drawing it. destroy calls recycle on each node below the root and drops the root, after
 * which drawFrame returns false.
 */
package com.jalmeno.kokotime_recorder.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * SurfaceViewを利用した描画を行う
 * グラフィックを行う際はrootLayerからの木構造を組み、attachに渡すこと
 */
public class FlashMockSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/** ログ用TAG */
	private static final String TAG = FlashMockSurfaceView.class.getSimpleName();

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
    public FlashMockSurfaceView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public FlashMockSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public FlashMockSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** サーフェイス保持 */
    private SurfaceHolder holder = null;
    /** このサーフェイスの幅 */
    private int surfaceWidth = 0;
    /** このサーフェイスの高さ */
    private int surfaceHeight = 0;
    /** 初期化済みか */
    private boolean initialized = false;

    /**
     * Runs drawFrame on one thread; start replaces it and stop clears it.
     */
    private ScheduledExecutorService executor;
    /**
     * Created in attach on the calling thread, so it is bound to that thread's Looper; nodes
     * receive it through the ViewContext.
     */
    private Handler handler;
    private Activity activity;
    private Resources resources;
    /**
     * Built on the first frame that is drawn; surfaceChanged updates its size fields after that.
     */
    private ViewContext drawContext;

    /**
     * When false, onTouchEvent queues nothing, but the event still reaches the superclass.
     */
    private boolean touchEnabled = true;

    private GroupNode rootLayer = null;
    /**
     * Passes copies of touch events from the UI thread to the draw thread without locking.
     */
    private ConcurrentLinkedQueue<MotionEvent> touchEvents = new ConcurrentLinkedQueue<MotionEvent>();

    /**
     * ツリー内の全ノードを再帰的に解放する
     * @param node 親ノード
     */
    private void updateLayers(GroupNode node) {
    	// Walks depth first, and each recycle failure is swallowed so that one failing node does
    	// not stop the others from being released.
    	for(Node child:node.children) {
    		try {
				child.recycle();
			} catch (Throwable e) {
			}
			if(child instanceof GroupNode) {
	    		try {
	    			updateLayers((GroupNode)child);
				} catch (Throwable e) {
				}
			}
    	}
    }
    /**
     * 描画処理のハンドラ
     */
    private boolean drawFrame() {
    	// Returns false when nothing could be drawn (no root, no holder, surface still being
    	// created, or no canvas), and true otherwise, including when drawing threw.
    	try {
			if(null==rootLayer) {
				return false;
			}
			if(null==holder) {
				return false;
			}
			if(holder.isCreating()) {
				return false;
			}
			Canvas canvas = holder.lockCanvas();
			if(null==canvas) {
				return false;
			}
			try {
				// Runs once; scaleX and scaleY receive the surface width and height in pixels, for
				// example 1080 and 1920, as recorded by surfaceChanged.
				if(!initialized) {
	    			this.initialized = true;
	    			ViewContext drawContext = new ViewContext();
	    			this.drawContext = drawContext;
	    			drawContext.activity = activity;
	    			drawContext.handler = handler;
	    			drawContext.resources = resources;
	    			drawContext.scaleX = surfaceWidth;
	    			drawContext.scaleY = surfaceHeight;
	    			drawContext.view = this;
	    			rootLayer.attach(drawContext);
				}
				// Empties the queue before drawing, so each frame shows the tree after all touches
				// since the previous frame were applied.
				for (;;) {
        			MotionEvent event = touchEvents.poll();
            		if(null==event) {
            			break;
            		}
            		rootLayer.onTouch(event);
				}
				rootLayer.draw(canvas);
			} catch(Throwable t) {
				AppUtil.logException(t);
			} finally {
				try {
					// Posting in finally keeps the canvas from staying locked when attach, onTouch
					// or draw throws.
					this.holder.unlockCanvasAndPost(canvas);
				}catch(Throwable t) {
				}
			}
		}catch(Throwable t) {
			AppUtil.logException(t);
		}
		return true;
    }

    /**
     * インスタンスクリアのためりレイヤークリア
     */
    public void destroy() {
    	AppUtil.logDebug(TAG, "destroy");
    	try {
			if(rootLayer != null) {
				// Only the descendants are recycled, not rootLayer itself.
				updateLayers(rootLayer);
				rootLayer = null;
			}
		} catch (Throwable e) {
			AppUtil.logException(e);
		}
    }
    /**
     * レイヤー接続処理
     * @param rootLayer ノードツリーの親ノード
     */
    public void attach(Activity activity,GroupNode rootLayer) {
    	this.handler = new Handler();
    	this.activity = activity;
    	this.resources = activity.getResources();
        this.rootLayer = rootLayer;
        // Drawing starts only when surfaceCreated fires after this registration.
        getHolder().addCallback(this);
    }

    /**
     * 描画ループ開始
     */
    public void start() {
    	AppUtil.logDebug(TAG, "startNow");
    	// Shutting down the earlier executor keeps two draw loops from running when start is
    	// called again, for example for a recreated surface.
    	if(null != executor) {
    		executor.shutdown();
    	}
    	executor = Executors.newSingleThreadScheduledExecutor();
    	// 1000/12 is integer division, so the period is 83 ms, about 12.05 frames per second.
    	executor.scheduleAtFixedRate(new Runnable() {
    		@Override
    		public void run() {
    			drawFrame();
    		}
    	},0, 1000/12,TimeUnit.MILLISECONDS); // 画面表示は12FPS
    }

    /**
     * 描画ループ停止
     */
    public void stop() {
    	AppUtil.logDebug(TAG, "stopNow");
    	if(null != executor) {
    		executor.shutdown();
    		executor = null;
    	}
    }

    /**
     * タッチイベントを描画スレッド用にキューへ追加
     * @param event イベント
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(touchEnabled) {
    		// The event is copied with obtain because the framework may reuse the original;
    		// drawFrame later consumes the copy on the draw thread.
    		touchEvents.add(MotionEvent.obtain(event));
    	}
        return super.onTouchEvent(event);
    }

    /**
     * タッチイベント有効化の設定
     * @param enable 有効化の有無
     */
    public void setEnableTouch(boolean enable) {
    	touchEnabled = enable;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		holder.setFormat(PixelFormat.RGBA_8888);
		this.holder = holder;
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		// Before the first frame, drawFrame reads surfaceWidth and surfaceHeight instead.
		if(null!=this.drawContext) {
			this.drawContext.scaleX = width;
			this.drawContext.scaleY = height;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		holder.setFormat(PixelFormat.RGBA_8888);
		this.holder = holder;
		// Each new surface restarts the draw loop.
		start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(null != executor) {
			// The field stays set; a later start or stop calls shutdown on it again, which has no
			// further effect.
			executor.shutdown();
		}
	}
}

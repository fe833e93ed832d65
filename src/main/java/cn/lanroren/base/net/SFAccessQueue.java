/*
 * Singleton request bus that turns each public setOn* call into an ISFService plus listener, wraps
 * them in SFAccessItem and a FutureTask, and puts the task on the unbounded pendingTasks queue.
 * The constructor hands queueConsumer to the thread pool, where it loops forever taking tasks off
 * pendingTasks and passing them to the executor. When the pool and its 4-slot work queue are both
 * full, rejectionHandler puts the task back on pendingTasks, so overflow is retried later rather
 * than dropped. If putting a task on the queue is interrupted, the caller's listener gets
 * onFailure with ERROR_JOIN_QUEUE.
 */
package cn.lanroren.base.net;

import android.content.Context;
import android.text.TextUtils;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.http.SFHttpJsonListener;
import cn.lanroren.base.net.http.SFHttpJsonService;
import cn.lanroren.base.net.http.file.SFGetFileListener;
import cn.lanroren.base.net.http.file.SFGetFileService;
import cn.lanroren.base.net.http.image.SFGetImageListener;
import cn.lanroren.base.net.http.image.SFGetImageService;
import cn.lanroren.base.net.http.image.SFUploadImageListener;
import cn.lanroren.base.net.http.image.SFUploadImageService;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.net.soap.SFEntityListener;
import cn.lanroren.base.net.soap.SFJsonListener;
import cn.lanroren.base.net.soap.SFJsonService;
import cn.lanroren.base.net.soap.SFOtherJsonListener;
import cn.lanroren.base.util.Constant;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 总线队列
 */
public class SFAccessQueue {
    //单例
    private static SFAccessQueue instance;

    //总线队列 等待列表
    private LinkedBlockingQueue<Future<?>> pendingTasks = new LinkedBlockingQueue<Future<?>>();

    //拒绝策略
    private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {

        // Runs on whichever thread called executor.execute; for request tasks that is the consumer
        // thread, because only queueConsumer submits them.
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // pendingTasks has no capacity bound, so put returns at once unless the thread is
            // interrupted.
            try {
                // A task already rejected is requeued as it is: wrapping it again on every retry
                // nested it so deep that running it overflowed the stack, and FutureTask hid that.
                pendingTasks.put(r instanceof FutureTask ? (FutureTask<?>) r : new FutureTask<Object>(r, null) {
                });
            } catch (InterruptedException ie) {
                // On interrupt the rejected task is not put back on the queue.
                ie.printStackTrace();
            }
        }
    };

    //执行队列
    private Runnable queueConsumer = new Runnable() {
        @Override
        public void run() {

            // The loop has no exit, so this runnable keeps one pool thread for the life of the
            // singleton, leaving at most 9 of the 10 threads for requests.
            while (true) {
                FutureTask curTask = null;
                try {
                    // The cast holds because enqueue and the rejection handler only ever put
                    // FutureTask instances on the queue.
                    curTask = (FutureTask) pendingTasks.take();
                } catch (InterruptedException e) {
                    // After an interrupt curTask is still null, and the check below skips the
                    // execute call.
                    e.printStackTrace();
                }

                if (curTask != null) {
                    // With the consumer holding one of the 4 core threads, 3 tasks start new core
                    // threads, the next 4 wait in the ArrayBlockingQueue, the next 6 get extra
                    // threads up to 10, and the 14th concurrent task is rejected and requeued.
                    executor.execute(curTask);
                }
            }
        }
    };

    //线程池
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 10, 10, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4), rejectionHandler);

    //加入队列
    private <T> void enqueue(FutureTask<T> task) throws InterruptedException {
        // The InterruptedException is passed to each setOn* caller, which reports
        // ERROR_JOIN_QUEUE.
        pendingTasks.put(task);
    }

    //根据调用方式确定调用的方法名
    private String resolveCallType(boolean isWebserviceCall, boolean isHttpcall) {
        // Webservice with HTTP gives "WebCall" and webservice alone gives "WebCallAsync"; without
        // webservice the result is "Consulting" whatever isHttpcall is. The result becomes the
        // service's method name.
        String requestMode = "";
        if (isWebserviceCall) {
            if (isHttpcall) {
                requestMode = "WebCall";
            } else {
                requestMode = "WebCallAsync";
            }
        } else {
            requestMode = "Consulting";
        }
        return requestMode;
    }

    /**
     * 构造队列,开启线程
     */
    private SFAccessQueue() {
        // Submitting the consumer first makes the pool start its first core thread for it, before
        // any request arrives.
        executor.execute(queueConsumer);
    }


    //单例
    public static SFAccessQueue getInstance() {
        // The first call creates the instance, and creating it starts the consumer thread.
        if (instance == null) {
            instance = new SFAccessQueue();
        }
        return instance;
    }

    /**
     * Webservice调用
     *
     * @param context
     * @param requestData     传输的参数
     * @param KeyField        缓存字段(ID)
     * @param isWebserviceCall
     * @param isHttpcall
     * @param clazz           类对象 数据对象类的class
     * @param dataListener
     * @param <M>
     */
    @SuppressWarnings("unchecked")
    public <M> void setOnEntityCall(Context context, String requestData, String KeyField,
                                    boolean isWebserviceCall, boolean isHttpcall, Class<M> clazz, final ISFDataListener dataListener) {
        try {
            // The entity listener receives clazz so the response can be turned into objects of
            // that class for dataListener.
            ISFServiceListener mServiceListener = new SFEntityListener<M>(clazz, dataListener);
            // KeyField only decides the cache flag: a non-empty value enables caching, and the key
            // text itself is not passed to the service.
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFJsonService(), Constant.SERVICE_URL, requestData,
                    !TextUtils.isEmpty(KeyField),
                    resolveCallType(isWebserviceCall, isHttpcall), mServiceListener);
            // Nobody keeps or reads the returned future, so the null result is only a placeholder.
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            // Reached only when enqueue is interrupted, and the failure is delivered on the
            // calling thread.
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * 医保 图片
     *
     * @param context      context
     * @param sType
     * @param guid
     * @param sFile
     * @param dataListener 监听器
     */
    public void setOnGetBodyCheck(Context context, String sType, String guid, String sFile,
                                  boolean isWebserviceCall, boolean isHttpcall, final ISFDataListener dataListener) {
        try {
            SFGetImageListener mServiceListener = new SFGetImageListener(context, dataListener);
            // Cache is always on here; for example sType "A", guid "g1", sFile "scan.jpg" give the
            // request data "act=down&sType=A&guid=g1&sFile=scan.jpg".
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFGetImageService(), Constant.BodyCheck_URL,
                    "act=down&sType=" + sType + "&guid=" + guid + "&sFile=" + sFile, true, "", mServiceListener);
            // The file name serves as the cache id, so the same sFile requested twice maps to the
            // same cache entry.
            mAccessItem.setCacheId(sFile);
            // Keeps the extension with its dot, e.g. "scan.jpg" gives ".jpg"; a name without a dot
            // has no type.
            String type = sFile.lastIndexOf(".") >= 0 ? sFile.substring(sFile.lastIndexOf(".")) : "";
            mAccessItem.setRemark(type);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * @param context      context对象
     * @param KeyField     文件名
     * @param operMode     传输的参数
     * @param url          url
     * @param isWebservice
     * @param isHttpcall
     * @param dataListener 数据监听器
     */
    public void setOnGetFile(Context context, String KeyField, String operMode, String url,
                             boolean isWebservice, boolean isHttpcall, final ISFDataListener dataListener) {
        try {
            SFGetFileListener mServiceListener = new SFGetFileListener(dataListener);
            // operMode is sent as the request data and caching is always on; the cache id is
            // KeyField.
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFGetFileService(), url,
                    operMode, true, "", mServiceListener);
            mAccessItem.setCacheId(KeyField);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * Media文件 图片
     * 获取图片 实现统一标示
     *
     * @param context      context
     * @param type         类型
     * @param mediaId      标示
     * @param dataListener 监听器
     */
    public void setOnGetImage(Context context, String type, String mediaId, String remark,
                              boolean isWeb_ServiceCall, boolean isHttpcall, final ISFDataListener dataListener) {
        try {
            SFGetImageListener mServiceListener = new SFGetImageListener(context, dataListener);
            // For mediaId "42" and type "png" the request data is "id=42&type=png" and the cache
            // id is "42.png".
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFGetImageService(), Constant.Media_URL,
                    "id=" + mediaId + "&type=" + type, true, "", mServiceListener);
            mAccessItem.setCacheId(mediaId + "." + type);
            // remark is passed through to the service unchanged, unlike setOnGetBodyCheck, which
            // derives it from the file extension.
            mAccessItem.setRemark(remark);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }

    }

    /**
     * @param context      context
     * @param photoId      标示
     * @param dataListener 监听器
     */
    public void setOnGetPhoto(Context context, String photoId, String remark,
                              boolean isWebserviceCall, boolean isHttpcall, final ISFDataListener dataListener) {
        try {
            SFGetImageListener mServiceListener = new SFGetImageListener(context, dataListener);
            // For photoId "7" the request data is "id=7" and the cache id is "7.image", so photos
            // share a fixed suffix whatever their real format.
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFGetImageService(), Constant.Photo_URL,
                    "id=" + photoId, true, "", mServiceListener);
            mAccessItem.setCacheId(photoId + ".image");
            mAccessItem.setRemark(remark);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * Webservice调用
     *
     * @param context
     * @param requestData     传输的参数
     * @param KeyField        缓存字段(ID)
     * @param isHttpcall
     * @param dataListener
     */
    @SuppressWarnings("unchecked")
    public <M> void setOnJsonCall(Context context, String requestData, String KeyField,
                                  boolean isWebserviceCall, boolean isHttpcall, final ISFDataListener dataListener) {
        try {
            // Same flow as setOnEntityCall, but SFJsonListener is built with the context rather
            // than a target class.
            ISFServiceListener mServiceListener = new SFJsonListener<M>(context, dataListener);
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFJsonService(), Constant.SERVICE_URL, requestData,
                    !TextUtils.isEmpty(KeyField),
                    resolveCallType(isWebserviceCall, isHttpcall), mServiceListener);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * Webservice调用 拓展
     *
     * @param context
     * @param requestData     传输的参数
     * @param KeyField        缓存字段(ID)
     * @param isHttpcall
     * @param remarks
     * @param dataListener
     */
    @SuppressWarnings("unchecked")
    public <M> void setOnJsonCallWithRemark(Context context, String requestData, String KeyField,
                                            boolean isWebserviceCall, boolean isHttpcall, String remarks, final ISFDataListener dataListener) {
        try {
            // Same request as setOnJsonCall, with remarks forwarded to the service as its remark.
            ISFServiceListener mServiceListener = new SFJsonListener<M>(context, dataListener);
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFJsonService(), Constant.SERVICE_URL, requestData,
                    !TextUtils.isEmpty(KeyField),
                    resolveCallType(isWebserviceCall, isHttpcall), mServiceListener);
            mAccessItem.setRemark(remarks);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * Json 调用 包含URL
     *
     * @param context
     * @param restHttpUrl
     * @param requestData     传输的参数
     * @param KeyField        缓存字段(ID)
     * @param method
     * @param dataListener
     */
    @SuppressWarnings("unchecked")
    public <M> void setOnJsonCallWithUrl(Context context, String restHttpUrl, String requestData, String KeyField,
                                         String method, final ISFDataListener dataListener) {
        try {
            ISFServiceListener mServiceListener = new SFOtherJsonListener<M>(context, dataListener);
            // The caller supplies the URL and method name directly, so resolveCallType is not
            // used, and the response goes to SFOtherJsonListener.
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFJsonService(), restHttpUrl, requestData,
                    !TextUtils.isEmpty(KeyField),
                    method, mServiceListener);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * HTTP Json调用 包含URL
     *
     * @param context
     * @param Url
     * @param requestData     传输的参数
     * @param method
     * @param KeyField        缓存字段(ID)
     * @param dataListener
     */
    @SuppressWarnings("unchecked")
    public <M> void setOnJsonHttpCallWithUrl(Context context, String Url, String requestData, String method,
                                             String KeyField, final ISFDataListener dataListener) {
        try {
            ISFServiceListener mServiceListener = new SFHttpJsonListener<M>(dataListener);
            // Uses the HTTP JSON service and listener pair instead of SFJsonService, with the
            // caller's URL and method name.
            SFAccessItem mAccessItem = new SFAccessItem(context, new SFHttpJsonService(), Url, requestData,
                    !TextUtils.isEmpty(KeyField),
                    method, mServiceListener);
            enqueue(new FutureTask(mAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }


    /**
     * 医保
     *
     * @param context      context
     * @param operMode     操作方式(上传/下载)
     * @param photoData    图片数据
     * @param dataListener 监听器
     * @param isWebserviceCall
     * @param isHttpcall
     */
    public void setOnSaveBodyCheck(Context context, String operMode, boolean isWebserviceCall, boolean isHttpcall, byte[] photoData, final ISFDataListener dataListener) {
        try {
            SFUploadImageListener httpServiceListener = new SFUploadImageListener(dataListener);
            // The raw photo bytes are the request data, caching is off, and operMode travels as
            // the remark.
            SFAccessItem httpAccessItem = new SFAccessItem(context,
                    new SFUploadImageService(), Constant.BodyCheck_URL,
                    photoData, false, "", httpServiceListener);
            httpAccessItem.setRemark(operMode);
            enqueue(new FutureTask(httpAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * Media文件
     * 保存图片
     *
     * @param context      context
     * @param operMode     操作方式(上传/下载)
     * @param photoData    图片数据
     * @param dataListener 监听器
     * @param isWebserviceCall
     * @param isHttpcall
     */
    public void setOnSaveImage(Context context, String operMode, boolean isWebserviceCall, boolean isHttpcall, byte[] photoData, final ISFDataListener dataListener) {
        try {
            SFUploadImageListener httpServiceListener = new SFUploadImageListener(dataListener);
            // Same upload as setOnSaveBodyCheck, but sent to Constant.Media_URL.
            SFAccessItem httpAccessItem = new SFAccessItem(context,
                    new SFUploadImageService(), Constant.Media_URL,
                    photoData, false, "", httpServiceListener);
            httpAccessItem.setRemark(operMode);
            enqueue(new FutureTask(httpAccessItem, null));
        } catch (InterruptedException e) {
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }

    /**
     * @param context      context
     * @param operMode     操作方式(上传/下载)
     * @param photoData    图片数据
     * @param dataListener 监听器
     * @param isWebserviceCall
     * @param isHttpcall
     */
    public void setOnSavePhoto(Context context, String operMode, boolean isWebserviceCall, boolean isHttpcall, byte[] photoData, final ISFDataListener dataListener) {
        try {
            SFUploadImageListener httpServiceListener = new SFUploadImageListener(dataListener);
            // Same upload again, this time sent to Constant.Photo_URL.
            SFAccessItem httpAccessItem = new SFAccessItem(context,
                    new SFUploadImageService(), Constant.Photo_URL,
                    photoData, false, "", httpServiceListener);
            httpAccessItem.setRemark(operMode);
            enqueue(new FutureTask(httpAccessItem, null));
        } catch (InterruptedException e) {
            // As in every setOn* method, an interrupted enqueue means the upload is never queued
            // and dataListener is told through onFailure.
            dataListener.onFailure(ErrorCode.ERROR_JOIN_QUEUE.getValue(), "网络访问错误");
        }
    }
}

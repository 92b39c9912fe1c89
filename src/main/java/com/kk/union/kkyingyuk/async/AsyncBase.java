/*
 * Gives subclasses a worker thread that runs queued tasks one at a time, plus a Handler that
 * passes results back. enqueue puts a Task on the thread's blocking queue. run takes each task and
 * calls the subclass's handleTask. postResult wraps the outcome in a Result and sends it to
 * mainHandler, which calls the Callback with the action and the result. The Handler is created
 * when the AsyncBase is constructed, so callbacks run on that thread's looper.
 */
package com.kk.union.kkyingyuk.async;

import android.os.Handler;
import android.os.Message;

import com.kk.union.util.Logger2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AsyncBase {
    protected static final int MSG_RESULT = 0;

    protected AsyncBase() {
    }

    protected abstract class WorkThread extends Thread {
        /**
         * No capacity is given, so add never blocks callers, while take in run waits for as long
         * as the queue is empty.
         */
        protected BlockingQueue<Task> taskQueue = new LinkedBlockingQueue<Task>();

        /**
         * Construct a new thread instance.
         *
         * @param name
         *            The name of the new thread.
         */
        protected WorkThread(String name) {
            super(name);
        }

        /**
         * 提交一个任务给工作线程处理
         * @param action 行为 标识
         * @param task  具体任务
         * @param userData 用户数据(将带回结果通知)
         */
        protected void enqueue(int action, Object task, Object userData) {
            // The userData is stored in Task.result and cleared after handleTask returns, so
            // handleTask must use it before returning.
            Task obj = new Task(action, task, userData);
            taskQueue.add(obj);
        }

        /**
         * 发送任务执行结果给主线程
         * @param action 行为标识
         * @param callback 回调监听器
         * @param data 执行结果数据
         */
        protected void postResult(int action, Object callback, Object data) {
            Result r  = new Result();
            r.action = action;
            r.callback = callback;
            r.result = data;
            Message msg = new Message();
            msg.what = MSG_RESULT;
            msg.obj = r;
            mainHandler.sendMessage(msg);
        }

        @Override
        public void run() {
            // Tasks run in queue order, one at a time. Only an interrupt while waiting in take
            // ends the loop, since handleTask cannot throw InterruptedException.
            for (;;) {
                try {
                    Task task = taskQueue.take();
                    handleTask(task);
                    // 清空用户数据，释放对象引用
                    task.result = null;
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * 工作线程处理具体任务
         * @param task 任务数据
         */
        abstract protected void handleTask(Task task);
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread creating this object;
     * AsyncDictDatabase.getInstance only logs a warning when called off the main thread.
     */
    protected Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RESULT:
                    Result r = (Result) msg.obj;
                    if (r.callback != null) {
                        // A non-null callback must implement AsyncBase.Callback or this cast
                        // throws; a null callback drops the result without notice.
                        AsyncBase.Callback cb = (AsyncBase.Callback) r.callback;
                        cb.onResult(r.action, r.result != null ? r.result : null);
                    }
                    break;
                default:
                    Logger2.log(msg.what);
                    break;
            }
        }
    };

    protected static class Result {
        Object callback;
        Object result;
        int action;
    }

    protected static class Task {
        Object arg;
        Object result;
        int action;

        Task(int act, Object a, Object r) {
            this.action = act;
            this.arg = a;
            this.result = r;
        }
    }

    public interface Callback {
        void onResult(int action, Object result);
    }
}

/*
 * Runs database requests on a small pool of background threads and delivers each result to the
 * thread whose looper the result Handler was bound to. A subclass calls post with a dispatch type,
 * its executor, a packed request and a callback. A worker takes the Task from the one static queue
 * and calls the executor, whose handlers call sendResult. sendResult wraps the result in a
 * TaskMessage and posts it to resultHandler. That handler casts the stored callback to
 * ResultCallback and calls onResult. The queue and the threads are static, so every subclass
 * shares them.
 */
package com.kk.union.database;

import android.os.Handler;
import android.os.Message;

import com.kk.union.util.Logger2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 数据库访问工作接口
 * 在UI中调用，生成数据库工作任务，将任务加入到工作对列火的调度线程中，
 * 回调函数在UI线程中执行
 */

public abstract class DbWorker {


    // 默认最大线程数
    private final static int MAX_THREADS = 4;

    // 返回的入口常量
    protected final static int resultWhat = 1;

    /**
     * 数据访问回调接口
     */
    public interface ResultCallback {
        /**
         * 回调结果
         * @param result 回调结果对象
         */
        void onResult(int type, Object result);
    }

    public interface TaskExecutor {
        void execute(Task task);
    }

    public static class Task {
        public int type;
        public TaskExecutor listener;
        public Object request;
        public Object response;

        Task(int type, TaskExecutor listener, Object request, Object response) {
            this.type = type;
            this.listener = listener;
            this.request = request;
            this.response = response;
        }
    }

    protected static class TaskMessage {
        int type;
        Object callback;
        Object data;
    }

    // 工作队列, 所有的数据访问请求都放在这个队列中执行
    private static BlockingQueue<Task> taskQueue = new LinkedBlockingQueue<>();

    // 回调者的线程也是application中的主线程(UI线程), 因此采用Handler的方式来设置
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case resultWhat:  // 执行工作的返回结果
                    TaskMessage taskMessage = (TaskMessage) msg.obj;
                    // A message with a null callback is dropped. Any what other than resultWhat is
                    // only logged.
                    if(taskMessage.callback != null) {
                        ResultCallback callback = (ResultCallback) taskMessage.callback;
                        final int type = taskMessage.type;
                        final Object result = taskMessage.data != null ?
                                        taskMessage.data : null;
                        callback.onResult(type, result);
                    }
                    break;
                default:
                    Logger2.reportUnknownType(msg.what);
                    break;
            }
        }
    };

    static {
        // 可用CPU的核数
        int availableCores = Runtime.getRuntime().availableProcessors();
        // 创建线程工作的数目
        int threadCount = Math.min(MAX_THREADS, availableCores);
        // The pool size is min(4, cores): 8 cores give 4 threads and 2 cores give 2. With more
        // than one thread, tasks run in parallel, so results can arrive in a different order from
        // the posts.
        WorkThread[] threads = new WorkThread[threadCount];
        for(int i = 0; i < threads.length; i++) {
            threads[i] = new WorkThread(taskQueue, "UnionWorkThread: " + i);
            threads[i].start();
        }
    }

    protected DbWorker() {
    }

    /**
     * The callback travels in the Task's response field. It is not called here; the executor hands
     * it back to sendResult.
     */
    protected void post(int type, TaskExecutor listener, Object request, Object callback) {
        Task task = new Task(type, listener, request, callback);
        taskQueue.add(task);
    }

    /**
     * type is the caller's result tag, not the dispatch type. It reaches onResult unchanged as the
     * first argument.
     */
    protected void sendResult(int type, Object Callback, Object result) {
        TaskMessage taskMessage = new TaskMessage();
        taskMessage.type = type;
        taskMessage.callback = Callback;
        taskMessage.data = result;

        Message msg = new Message();
        msg.what = resultWhat;
        msg.obj = taskMessage;
        resultHandler.sendMessage(msg);
    }

    protected static class WorkThread extends Thread {

        protected BlockingQueue<Task> queue;

        protected WorkThread(BlockingQueue<Task> queue, String threadName) {
            super(threadName);
            this.queue = queue;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Task task = queue.take();
                    task.listener.execute(task);
                    // Clearing response drops the worker's reference to the callback. The posted
                    // message still holds its own reference.
                    task.response = null;
                } catch (InterruptedException e) {
                    // Interrupt ends the thread. A RuntimeException thrown by execute is
                    // caught below and the thread keeps serving the queue.
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

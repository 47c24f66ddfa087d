/*
 * Runs one background HandlerThread with a Handler bound to its looper, giving callers a single
 * serial thread for posted work. start builds both only when neither exists and reports whether it
 * did. stop waits for the thread to end and then clears both, so start can run again. getHandler
 * returns null before start and after stop.
 */
package com.talverix.rinpoche;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class RinpocheLoopHandler
{
    private HandlerThread m_thread = null;
    private Handler m_handler = null;
    private String m_thread_name = "RinpocheLoopHandler";

    public synchronized boolean start()
    {
        boolean _is_ok = false;

        if( null == m_thread && null == m_handler )
        {
            m_thread = new HandlerThread( m_thread_name );
            m_thread.start();
            m_handler = new Handler( m_thread.getLooper() );

            _is_ok = true;
        }

        return _is_ok;
    }

    public Handler getHandler()
    {
        return m_handler;
    }

    public synchronized void stop()
    {
        if( null != m_thread )
        {
            // quitSafely still runs messages already due and drops ones scheduled later.
            m_thread.quitSafely();

            try
            {
                m_thread.join();
            }
            catch( InterruptedException e )
            {
                Log.e( "Rinpoche", e.toString() );
            }
            finally
            {
                m_thread = null;
                m_handler = null;
            }
        }
    }
}

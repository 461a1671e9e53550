/*
 * A first-in, first-out queue of single bytes over a ConcurrentLinkedQueue: push appends the bytes
 * of a frame, peek copies bytes from the head without removing them, pop removes bytes from the
 * head, and size counts the queued bytes.
 */
package com.telvatec.socket;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WriteBuffer {
    Queue<Byte> queue = new ConcurrentLinkedQueue<>();

    WriteBuffer()
    {
    }

    public void push(byte[] frame)
    {
        for(int i = 0; i < frame.length; i++)
        {
            queue.add(frame[i]);
        }
    }


    /**
     * Returns fewer bytes than requested when fewer are queued. For example, with 3 bytes queued,
     * peek(5) returns those 3.
     */
    public byte[] peek(int size)
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();

        int i = 0;
        for(Byte b : queue)
        {
            if(i++ >= size)
                break;
            frame.write(b);
        }

        return frame.toByteArray();
    }

    public void pop(int size)
    {
        for(Byte b : queue)
        {
            queue.remove();
            if(--size == 0)
                break;
        }
    }

    public int size()
    {
        return queue.size();
    }
}

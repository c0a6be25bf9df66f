/*
 * Collects class names, method frames, stack traces and thread ids, each keyed by serial numbers,
 * then assembles them into JThread objects in getJThreads. addFrame resolves the class name at
 * call time, so a class must be added before frames that use it, or the name is null. Frames are
 * looked up only in getJThreads, so traces may be added before their frames. A thread serial with
 * no addThread entry gets the fastutil default id 0.
 */
package com.beltarex.dump.read;

import com.beltarex.dump.objects.JThread;
import com.beltarex.dump.objects.MethodFrame;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

class ThreadStackBuilder {

	private final Int2ObjectOpenHashMap<String> classSerialToName = new Int2ObjectOpenHashMap<>(1024);
	private final Long2ObjectOpenHashMap<MethodFrame> frameIdToFrame = new Long2ObjectOpenHashMap<>(128);
	private final Int2ObjectOpenHashMap<long[]> threadSerialToFrames = new Int2ObjectOpenHashMap<>(32);
	private final Int2LongOpenHashMap threadSerialToId = new Int2LongOpenHashMap(32);

	void addClass(int classSerial, String className) {
		classSerialToName.put(classSerial, className);
	}

	void addFrame(long frameId, int classSerial, String methodName, String sourceFile, int lineNumber) {
		String className = classSerialToName.get(classSerial);
		frameIdToFrame.put(frameId, new MethodFrame(className, methodName, sourceFile, lineNumber));
	}

	void addStackTrace(int threadSerial, long[] frameIds) {
		threadSerialToFrames.put(threadSerial, frameIds);
	}

	void addThread(int threadSerial, long threadId) {
		threadSerialToId.put(threadSerial, threadId);
	}

	Int2ObjectOpenHashMap<JThread> getJThreads() {
		final Int2ObjectOpenHashMap<JThread> res = new Int2ObjectOpenHashMap<>(threadSerialToFrames.size());
		// Only threads with a non-empty stack trace appear; an id added without a trace is left
		// out.
		for (int threadSerial : threadSerialToFrames.keySet()) {
			long[] frameIds = threadSerialToFrames.get(threadSerial);
			if (frameIds.length == 0)
				continue;
			MethodFrame[] frames = new MethodFrame[frameIds.length];
			for (int i = 0; i < frameIds.length; i++)
				frames[i] = frameIdToFrame.get(frameIds[i]);
			JThread thread = new JThread(threadSerialToId.get(threadSerial), threadSerial, frames);
			res.put(threadSerial, thread);
		}
		return res;
	}

}

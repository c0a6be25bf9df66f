package com.beltarex.dump.read;

import com.beltarex.support.Constants;
import com.beltarex.util.MiscUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A cache for HPROF file data. Supports sequential and random access. Uses
 * SoftReferences and LRU to keep frequently accessed data in memory. If
 * non-positive cache size is specified in the constructor, the cache size is
 * determined from the free memory, but never exceeds the file size.
 */
public class HprofFileCache {

  private static final int OPT_PAGE_SIZE_BITS = 18; // 256K
  public final int pageSize;
  public final long fileSize;
  public final long cacheSize;
  private final int pageSizeBits;
  private final Page[] pagePool;
  private final int numPagesInPool;
  private final Page[] pageIdxInFileToPage;
  private final RandomAccessFile raFile;
  private Page lruPage, mruPage;
  private int freePageIdx;
  private final boolean partialCache;
  private final int pageStartMask;

  /**
   * Construct a cache of maxSize bytes rounded up to whole pages. If maxSize is <= 0,
   * the size is determined from the free memory
   * 
   * @param file The file to cache data from
   * @param maxSize Desired size of the cache; if <= 0, size the cache from the
   *        free memory (0 means fail if too little memory is available)
   */
  HprofFileCache(final File file, final long maxSize, final int optionalPageSizeBits, final long numObjs) {
    fileSize = file.length();
    final long cacheSizeToUse = maxSize <= 0 ? determineSizeFromFreeMem(fileSize, numObjs, maxSize == 0) : maxSize;
    partialCache = cacheSizeToUse < fileSize;
    int sizeBits = OPT_PAGE_SIZE_BITS;

    if (optionalPageSizeBits == 0) {
      // The default page size is 256K (2^18); a cache covering nearly the whole file uses 512K
      // pages, and each smaller coverage threshold halves the size again, down to 8K.
      if (cacheSizeToUse >= fileSize * 0.95) {
        ++sizeBits;
      }
      else {
        if (cacheSizeToUse < fileSize * 0.85) {
          --sizeBits;
        }
        if (cacheSizeToUse < fileSize * 0.75) {
          --sizeBits;
        }
        if (cacheSizeToUse < fileSize * 0.65) {
          --sizeBits;
        }
        if (cacheSizeToUse < fileSize * 0.55) {
          --sizeBits;
        }
        // Integer division; a numObjs of zero throws ArithmeticException here.
        if (fileSize / numObjs <= 60) {
          --sizeBits;
        }
      }
    }
    else {
      sizeBits = optionalPageSizeBits;
    } // else

    pageSizeBits = sizeBits;
    pageSize = 1 << pageSizeBits;
    pageStartMask = ~(pageSize - 1);
    // Always adds one page, even when the size is already a page multiple: 1,048,576 bytes with
    // 256K pages gives 5 pages, not 4.
    cacheSize = (cacheSizeToUse / pageSize + 1) * pageSize;
    System.err.println("\rFile cache size set to " + (cacheSize >> 20) + "M");
    MiscUtils.debug("\rFile cache page size set to " + (pageSize >> 10) + "K");
    numPagesInPool = (int)(cacheSize / pageSize);
    pagePool = new Page[numPagesInPool];

    for (int i = 0; i < numPagesInPool; i++) {
      pagePool[i] = new Page(i);
    } // for

    // One slot per file page plus one; a 1,000,000-byte file with 256K pages gets 4 slots for file
    // pages 0..3.
    pageIdxInFileToPage = new Page[(int)((fileSize >> pageSizeBits) + 1)];

    try {
      raFile = new RandomAccessFile(file, "r");
    }
    catch (final FileNotFoundException e) {
      throw new RuntimeException(e);
    } // catch
  }

  public void getBytes(final long start, final byte[] out) {
    get(start, out, out.length);
  }

  public void get(final long start, final byte[] out, final int nBytesToGet) {
    int written = 0;
    // startOfs is the offset inside the page and pageStartInFile the page's start; with 256K
    // pages, start 300,000 gives page start 262,144 and offset 37,856.
    int startOfs = (int)(start & ~pageStartMask);
    long pageStartInFile = start & pageStartMask;
    int nRead = nBytesToGet;

    while (nRead > 0) {
      final int pageIdx = (int)(pageStartInFile >> pageSizeBits);
      Page page;
      boolean acquireWriteLock = false;

      if (partialCache) {
        synchronized (pageIdxInFileToPage) {
          page = pageIdxInFileToPage[pageIdx];

          if (page == null) {
            page = getNextFreeOrLruPage();
            page.makeMRU();
            // The write lock is taken inside the map monitor, so no other thread can take a read
            // lock and copy from this page until fill() has replaced its contents.
            page.lock.writeLock().lock();
            acquireWriteLock = true;
            // The evicted page still sits under its old file index, so that slot is cleared before
            // the page is registered under the new index; a reader finding it there would see the
            // new contents.
            pageIdxInFileToPage[page.pageIdxInFile] = null;
            page.refillByteBuf = true;
            pageIdxInFileToPage[pageIdx] = page;
          }
          else {
            page.makeMRU();
            // The read lock is taken while still holding the monitor, so the page cannot be picked
            // for eviction and refilled between lookup and copy.
            page.lock.readLock().lock();
          } // else
        } // synchronized
      }
      else {
        page = pageIdxInFileToPage[pageIdx];

        if (page == null) {
          // Without a partial cache the pool holds one page per file page, so pool index equals
          // file page index and no locking or eviction is needed.
          page = pageIdxInFileToPage[pageIdx] = pagePool[pageIdx];
        } // if
      } // else

      final byte[] byteBuf = page.byteBufRef.get();

      final byte[] inBuf;
      // A soft-referenced buffer may be cleared by the GC at any time, so a mapped page can still
      // need a reload from the file.
      if (page.refillByteBuf || byteBuf == null) {
        inBuf = page.fill(pageStartInFile, pageIdx);
      }
      else {
        inBuf = byteBuf;
      } // else

      final int nAvailable = pageSize - startOfs;
      final int nToCopy = Math.min(nRead, nAvailable);

      System.arraycopy(inBuf, startOfs, out, written, nToCopy);
      nRead -= nToCopy;

      if (partialCache) {
        if (acquireWriteLock) {
          page.lock.writeLock().unlock();
        }
        else {
          page.lock.readLock().unlock();
        } // else
      } // if

      if (nRead > 0) {
        written += nToCopy;
        startOfs += nToCopy;
        // pageSize is a power of two, so clearing that bit turns a startOfs of exactly pageSize
        // back into 0; any continued read has consumed the rest of the page.
        startOfs &= ~pageSize; // The rest of the page was copied, so continue at offset 0
        pageStartInFile += pageSize; // of the next page
      } // if

      // Only a whole-page copy, as in a sequential scan, demotes the page; partial reads keep it
      // as most recently used.
      if (partialCache && nToCopy == pageSize) {
        // A page that was copied out completely becomes the first one to evict
        synchronized (pageIdxInFileToPage) {
          page.makeLRU();
        } // synchronized
      } // if
    } // while
  }

  /**
   * Read 4 number bytes from the file starting from the given offset
   */
  public int getInt(final long start) {
    // A buffer per call, since several threads read through one cache at once
    final byte[] numBuf = new byte[Constants.INT_SIZE_IN_BYTES];
    get(start, numBuf, Constants.INT_SIZE_IN_BYTES);

    // Big-endian: the first byte is the most significant.
    return ((numBuf[0] & 0xFF) << 24) |
      ((numBuf[1] & 0xFF) << 16) |
      ((numBuf[2] & 0xFF) << 8) |
      ((numBuf[3] & 0xFF) << 0);
  }

  /**
   * Read 8 number bytes from the file starting from the given offset
   */
  public long getLong(final long start) {
    final byte[] numBuf = new byte[Constants.LONG_SIZE_IN_BYTES];
    get(start, numBuf, Constants.LONG_SIZE_IN_BYTES);

    final long hi =
      ((numBuf[0] & 0xFF) << 24) |
      ((numBuf[1] & 0xFF) << 16) |
      ((numBuf[2] & 0xFF) << 8) |
      ((numBuf[3] & 0xFF) << 0);

    final long lo =
      ((numBuf[4] & 0xFF) << 24) |
      ((numBuf[5] & 0xFF) << 16) |
      ((numBuf[6] & 0xFF) << 8) |
      ((numBuf[7] & 0xFF) << 0);

    // lo is masked because its int expression was sign-extended when widened to long; without the
    // mask a set top bit would fill the upper 32 bits with ones.
    return (hi << 32) | (lo & 0x00000000FFFFFFFFL);
  }

  public String getDebugInfo() {
    return "pgFaults=" + numPageFaults + ", gcClears=" + numGCClearances;
  }

  private Page getNextFreeOrLruPage() {
    // Free pages are handed out in pool order until all are used; after that the least recently
    // used page is recycled.
    if (freePageIdx == numPagesInPool) {
      return lruPage;
    }

    final Page page = pagePool[freePageIdx++];

    // The first page handed out starts the LRU list as both its head and its tail.
    if (freePageIdx == 1) {
      mruPage = page;
      lruPage = page;
    } // if

    return page;
  }

  private void readFromFileIntoBuffer(final long startInFile, final byte[] dst, final int nBytesToRead) {
    // The seek and the reads share one file position, so they must not interleave with another
    // thread's.
    synchronized (raFile) {
      try {
        raFile.seek(startInFile);
        int nLeft = nBytesToRead;

        // read() may return fewer bytes than asked, so reading repeats until the requested count
        // is filled.
        do {
          final int nRead = raFile.read(dst, nBytesToRead - nLeft, nLeft);
          nLeft -= nRead;
        }
        while (nLeft > 0);
      }
      catch (final IOException e) {
        throw new RuntimeException(e);
      } // catch
    } // synchronized
  }

  private long determineSizeFromFreeMem(final long fileSize, final long numObjs, final boolean failOnSmallSize) {
    System.gc();
    final Runtime rt = Runtime.getRuntime();
    final long totalMem = rt.totalMemory(); // The currently allocated heap size
    final long freeMem = rt.freeMemory(); // --""-- free space out of the currently allocated heap size
    final long maxMem = rt.maxMemory(); // The maximum heap size to which the JVM could possibly grow taking into account the -Xmx option
    final long usedMem = totalMem - freeMem;
    final double FILE_SIZE_TO_MEMORY_RATIO = 0.949999988079071, INTERCEPT = 186;
    final double REFS_TO_FILE_SIZE_RATIO = 1.042, INTERCEPT_2 = 0.34;
    // Estimates, in bytes, the heap needed for references from the file size in GiB: 10 GiB gives
    // (10.42 - 0.34) GiB, about 10.08 GiB.
    final long oSizeForRefs = (long)(((REFS_TO_FILE_SIZE_RATIO * (fileSize / (double) Constants.ONE_GB)) - INTERCEPT_2) * Constants.ONE_GB);
    final double ratio = (double)fileSize / numObjs;
    double cof = 1;

    if (ratio > 80) {
      // For large file-to-numObjs ratios the reference estimate is scaled down, but
      // never below 60%.
      cof = Math.max(80 / ratio, 0.6);
    } // if

    long availMem = maxMem - (long)(oSizeForRefs * cof);

    if (fileSize / (double) Constants.ONE_GB > 45) {
      availMem = availMem * 9 / 10;
    }
    else {
      final long availMem2 = maxMem - (long)(usedMem * ((FILE_SIZE_TO_MEMORY_RATIO * (fileSize / (double) Constants.ONE_GB) + INTERCEPT) * cof) / 100);

      if (availMem2 > availMem) {
        // Moves only a third of the way toward the usage-based estimate when it is higher.
        availMem += (availMem2 - availMem) / 3;
      } // if
    } // else

    if (failOnSmallSize) {
      if (availMem <= 0) {
        throw new InsufficientMemoryException("No memory available for HPROF file cache." +
          "\nMax available JVM memory: " + toMB(maxMem) +
          "\nCurrently used memory: " + toMB(usedMem) +
          "\nThe difference of " + toMB(maxMem - usedMem) + " is too small.\n" +
          String.format(INCREASE_XMX_OR_USE_FLAG, MiscUtils.sizeInGCeil(fileSize) + 2));
      } // if

      if (availMem <= fileSize / 10) {
        throw new InsufficientMemoryException("Memory available for HPROF file cache too small: " + toMB(availMem) +
          "\n(less than 1/10th of your heap dump file size)." +
          "\n" + String.format(INCREASE_XMX_OR_USE_FLAG, MiscUtils.sizeInGCeil(fileSize) + 2));
      } // if
    }
    else if (availMem <= fileSize / 12) {
      // Without failing, the cache never gets less than 1/12 of the file size, even if memory
      // looks too small.
      availMem = fileSize / 12;
    } // else

    if (availMem < fileSize / 4) {
      System.err.println("Warning: could reserve only " + toMB(availMem) + " for HPROF file cache." + "\nConsider increasing -Xmx for the JVM running BeltaRex.");
    } // if

    // The cache is never larger than the file.
    return availMem > fileSize ? fileSize : availMem;
  }

  private String toMB(final long bytes) {
    return Long.toString(bytes >> 20) + "M";
  }

  private static final String INCREASE_XMX_OR_USE_FLAG =
    "Please run beltarex.sh with increased heap flag: -J-Xmx%dg (or bigger, if possible).\n" +
    "If you don't have enough RAM, specify the cache size explicitly with\n" +
    "'-hprof_file_cache_size <value>' or try -disable_file_size_check flag,\n" +
    "but be ready for an OutOfMemoryError.";

  private volatile long numPageFaults, numGCClearances;

  // A cache page that is also a node of the doubly-linked LRU list
  private class Page {
    SoftReference<byte[]> byteBufRef = new SoftReference<byte[]>(new byte[pageSize]);
    boolean refillByteBuf = true;
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final int idxInPagePool;
    long startOfsInFile;
    int pageIdxInFile;

    Page next;
    Page previous;

    Page(final int idxInPagePool) {
      this.idxInPagePool = idxInPagePool;
    }

    byte[] fill(final long startOfsInFile, int pageIdxInFile) {
      ++numPageFaults;
      byte[] byteBuf = byteBufRef.get();

      boolean needSet = false;

      if (byteBuf == null) {
        needSet = true;
        ++numGCClearances;
        byteBuf = new byte[pageSize];
      } // if

      this.startOfsInFile = startOfsInFile;
      this.pageIdxInFile = pageIdxInFile;
      final long filePartSizeLeft = fileSize - startOfsInFile;
      // The last page of the file may be short; only the remaining bytes are read.
      final int nBytesToRead = filePartSizeLeft < pageSize ? (int)filePartSizeLeft : pageSize;
      readFromFileIntoBuffer(startOfsInFile, byteBuf, nBytesToRead);

      // Publishes the refreshed buffer and the cleared flag under the page monitor.
      synchronized (this) {
        refillByteBuf = false;

        if (needSet) {
          byteBufRef = new SoftReference<byte[]>(byteBuf);
        } // if
      } // synchronized

      return byteBuf;
    }

    /**
     * Must be called holding the pageIdxInFileToPage monitor, since it rewires shared list links
     * and the head and tail pointers.
     */
    void makeMRU() {
      if (this == mruPage) {
        return;
      } // if

      final Page prevPage = previous;
      final Page nextPage = next;
      previous = mruPage;
      next = null;

      if (prevPage != null) {
        prevPage.next = nextPage;
      } // if

      if (nextPage != null) {
        nextPage.previous = prevPage;
      } // if

      mruPage.next = this;
      mruPage = this;

      // Moving the old tail leaves its successor as the new tail.
      if (this == lruPage) {
        lruPage = nextPage;
        lruPage.previous = null;
      } // if
    }

    void makeLRU() {
      if (this == lruPage) {
        return;
      } // if

      final Page prevPage = previous;
      final Page nextPage = next;
      next = lruPage;
      previous = null;

      if (prevPage != null) {
        prevPage.next = nextPage;
      } // if

      if (nextPage != null) {
        nextPage.previous = prevPage;
      } // if

      lruPage.previous = this;
      lruPage = this;

      // Moving the old head leaves its predecessor as the new head.
      if (this == mruPage) {
        mruPage = prevPage;
        mruPage.next = null;
      } // if
    }

    @Override
    public String toString() {
      return "Page " + idxInPagePool + ", idxInFile = " + pageIdxInFile + ", previous = " + (previous != null ? previous.idxInPagePool : "null") + ", next = " +
        (next != null ? next.idxInPagePool : "null");
    }
  }
}

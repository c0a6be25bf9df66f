package com.beltarex.dump.read;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JField;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JUnresolvedObj;
import com.beltarex.dump.objects.JValue;
import com.beltarex.util.Flags;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Parses the dump file from HPROF format
 */
public class HprofFileParser {
    private final Flags flags;

    private final File hprofFile;

    private final long fileSize;

    private final PositionDataInputStream in;

    private final Long2ObjectOpenHashMap<String> hprofStringIdToString;
    private final Long2ObjectOpenHashMap<String> classIdToClassName;
    private int version;
    private long creationDate;
    private byte identifierSize;
    private byte hprofPointerSize;
    private InternalHeapInfo internalHeapInfo;

    private HeapBuilder heapBuilder;
    private final ThreadStackBuilder threadStackBuilder = new ThreadStackBuilder();

    private volatile boolean readingDone;

    public HprofFileParser(File hprofFile, Flags flags) throws FileNotFoundException {
        this.flags = flags;
        this.hprofFile = hprofFile;
        // Starts from the configured pointer size. A parsable internal heap info string may
        // override it later in setJvmInfo.
        this.hprofPointerSize = (byte) flags.hprofPointerSize;
        fileSize = hprofFile.length();
        in = new PositionDataInputStream(new BufferedInputStream(new FileInputStream(hprofFile)));
        // The initial capacity scales with file size at one slot per 100000 bytes, so a 1 GB dump
        // presizes for about 10000 strings.
        hprofStringIdToString = new Long2ObjectOpenHashMap<>((int) (fileSize / 100000));
        classIdToClassName = new Long2ObjectOpenHashMap<>(2000);
    }

    public Heap read() {
        try {
            doRead();
        } catch (DumpReadException.NonFatal e) {
            // Truncation or corruption found in the first half of the file is rethrown. Past the
            // midpoint, the heap read so far is kept, marked truncated and built.
            if (in.position() <= fileSize/2) {
                throw e;
            }
            System.err.println("WARNING: heap dump truncated or corrupt: "  + e.getMessage());
            System.err.println("Will proceed with analysis, but the data will be incomplete,");
            System.err.println("or other errors may occur later.");
            heapBuilder.markDumpTruncated();
        } catch (IOException e) {
            throw new DumpReadException(e);
        } finally {
            // Set in finally so getNumObjsRead reports -1 once reading stops, whether it succeeded
            // or failed. The file is closed then too.
            readingDone = true;
            try {
                in.close();
            } catch (IOException e) {
                // Nothing more is read from it either way
            }
        }
        return heapBuilder.build();
    }

    public int getProgressPercentage() {
        synchronized (this) {
            // Progress is the byte position scaled to 0..100. For example, position 250 of a
            // 1000-byte file gives 25. A zero-length file reports 0 rather than dividing by zero.
            return (in != null && fileSize > 0) ? (int) ((in.position() * 100) / fileSize) : 0;
        }
    }

    public int getNumObjsRead() {
        synchronized (this) {
            // Returns 0 before the first heap dump record creates the builder, -1 once reading has
            // finished, and the running object count otherwise.
            return heapBuilder != null ? (readingDone ? -1 :
                    heapBuilder.getTotalNumObjs()) : 0;
        }
    }

    public String getObjIdMapDebugInfo() {
        synchronized (this) {
            return heapBuilder.getObjIdToIdxInObjTable().getDebugInfo();
        }
    }

    /*
        Hprof format, as read here:

header:
    u1[] - zero terminated magic number string (variable length), e.g. `JAVA PROFILE 1.0.2`

    u4 size of identifiers. Identifiers are used to represent UTF8 strings, objects, stack traces, etc.

    u8 - creation time stamp

records:

    u1 -  TAG

    u4 - time stamp (skipped)

    u4 - number of bytes that follow

TAG VALUES::

    0x01 -- HPROF_UTF8              a UTF8-encoded name

        ID  name ID
        [u1]* UTF8 characters (no trailing zero)

    0x02 -- HPROF_LOAD_CLASS        a newly loaded class

        u4        class serial number (> 0)
        ID        class object ID
        u4        stack trace serial number
        ID        class name string ID

    0x04 -- HPROF_FRAME             a Java stack frame

        ID        stack frame ID
        ID        method name string ID
        ID        method signature string ID
        ID        source file name string ID
        u4        class serial number
        i4        line number

    0x05 -- HPROF_TRACE             a Java stack trace

        u4        stack trace serial number
        u4        thread serial number
        u4        number of frames
        [ID]*     series of stack frame ID's

    0x0C -- HPROF_HEAP_DUMP         a heap dump

         [heap dump sub-records]*

           0xFF -- HPROF_GC_ROOT_UNKNOWN      unknown root

             ID        object ID

           0x01 -- HPROF_GC_ROOT_JNI_GLOBAL    JNI global ref root

            ID        object ID
            ID        JNI global ref ID

           0x02 -- HPROF_GC_ROOT_JNI_LOCAL     JNI local ref

            ID        object ID
            u4        thread serial number
            u4        frame # in stack trace (-1 for empty)

           0x03 -- HPROF_GC_ROOT_JAVA_FRAME    Java stack frame

            ID        object ID
            u4        thread serial number
            u4        frame # in stack trace (-1 for empty)

           0x04 -- HPROF_GC_ROOT_NATIVE_STACK  Native stack

            ID        object ID
            u4        thread serial number

           0x05 -- HPROF_GC_ROOT_STICKY_CLASS  System class

            ID        object ID

           0x06 -- HPROF_GC_ROOT_THREAD_BLOCK  Thread block

            ID        object ID
            u4        thread serial number

           0x07 -- HPROF_GC_ROOT_MONITOR_USED  Busy monitor

            ID        object ID


           0x08 -- HPROF_GC_ROOT_THREAD_OBJ    Thread object


            ID        thread object ID
            u4        thread serial number
            u4        stack trace serial number

           0x20 -- HPROF_GC_CLASS_DUMP         a Java class

            ID        class object ID
            u4        stack trace serial number
            ID        super class object ID
            ID        class loader object ID
            ID        signers object ID
            ID        protection domain object ID
            ID        reserved
            ID        reserved

            u4        instance size (in bytes)

            u2        number of constant pool entries
            [u2,      constant pool index,
             ty,      type (2: object, other: basic type)
             value]*  constant pool values, primitive or reference

            u2        number of static fields
            [ID,      static field name ID,
             ty,      type (2: object, other: basic type)
             value]*  static field name, primitive or reference

            u2        number of instance fields (excluding superclasses)
            [ID,      instance field's name ID
             ty]*     instance field's name ID and type (2: object, other: basic type)

           0x21 -- HPROF_GC_INSTANCE_DUMP      a Java instance object

            ID        object ID
            u4        stack trace serial number
            ID        class object ID
            u4        bytes that follow
            [value]*  instance field values (class, followed by super class, etc)

           0x22 -- HPROF_GC_OBJ_ARRAY_DUMP     an object array

            ID        array object ID
            u4        stack trace serial number
            u4        number of elements
            ID        array class object ID
            [ID]*     series of elements,

           0x23 -- HPROF_GC_PRIM_ARRAY_DUMP    a primitive array of any type

            ID        array object ID
            u4        stack trace serial number
            u4        number of elements
            ty        array type

    0x1C -- HPROF_HEAP_DUMP_SEGMENT

        Same format as 0x0C

    0x2C -- HPROF_HEAP_DUMP_END

        Marker for end of heap dump

    */
    private void doRead() throws IOException {
        // The first four bytes must be "JAVA". The rest of the magic string is read by
        // readVersionHeader.
        int magic = in.readInt();
        if (magic != MAGIC_NUMBER) {
            String message = "unrecognized magic number: " + magic +
                    ".\nPlease make sure you give BeltaRex a _binary_ heap dump, not a text file.\n" +
                    "A binary heap dump is generated when you run 'jmap -dump:format=b ...'\n" +
                    "It may also generated automatically after an OutOfMemoryError.\n" +
                    "Note that binary heap dumps from IBM and Android JVMs have a special format\n" +
                    "and need to be converted first. Please consult our documentation at\n" +
                    "https://beltarex.com/documentation for more details.";
            throw new DumpReadException(message);
        }
        version = readVersionHeader();

        int pointerSize = in.readInt();
        if (pointerSize != 4 && pointerSize != 8) {
            throw new DumpReadException("dump specifies unsupported pointer size of " + pointerSize +
                    ". Only sizes 4 and 8 are supported.");
        }
        // Every ID in the file (strings, objects, classes, frames) is read with this width, so it
        // must be known before any record is parsed.
        identifierSize =  (byte) pointerSize;

        creationDate = in.readLong();

        int recordTag;
        do {
            try {
                // Reaching end of file exactly at a record boundary is the normal end of the
                // stream, so it maps to -1 instead of failing.
                recordTag = in.readUnsignedByte();
            } catch (EOFException e) {
                // End of file terminates the record stream
                recordTag = -1;
            }
            if (recordTag != -1) {
                // Skips the 4-byte record time stamp.
                skipBytes(4);
                // The length is an unsigned 32-bit value, so masking into a long keeps lengths
                // above 2 GB positive. The check below can therefore never trigger.
                long recordLength = in.readInt() & 0xffffffffL;
                if (recordLength < 0) {
                    throw new DumpReadException.NonFatal("bad record length of " + recordLength + " at byte " +
                            (in.position() - 4) + " of file.");
                }
                handleTopLevelRecord(recordTag, recordLength);
            }
        } while (recordTag != -1);
    }

    private void handleTopLevelRecord(int recordTag, long length) throws IOException {
        switch (recordTag) {
            case HPROF_UTF8:
                long id = readId();
                // The record body is the string ID followed by the bytes, so the text length is
                // the record length minus one ID.
                long utf8Length = length - identifierSize;
                // Rejects lengths that cannot fit a Java array or that run past the end of the
                // file before any buffer is allocated.
                if (utf8Length < 0 || utf8Length > Integer.MAX_VALUE || in.position() + utf8Length > fileSize) {
                    throw new DumpReadException.NonFatal("bad UTF8 record length of " + length +
                            " at byte " + in.position() + " of file.");
                }
                byte[] buf = new byte[(int) utf8Length];
                in.readFully(buf);
                // HPROF writes names as UTF-8, whatever the platform default charset is.
                String string = new String(buf, StandardCharsets.UTF_8);

                // A string with ID 0 carries the internal JVM heap info
                if (id == 0) {
                    setJvmInfo(string);
                } else {
                    hprofStringIdToString.put(id, string);
                }
                break;
            case HPROF_LOAD_CLASS:
                int classSerial = in.readInt();
                long classId = readId();
                // Skip stack trace serial number.
                in.skipBytes(4);
                // HPROF stores class names with '/' separators. They are converted to dotted form
                // for lookups and display.
                String className = getNameFromId(readId()).replace('/', '.');
                // readClass depends on this map, so LOAD_CLASS records must come before the
                // CLASS_DUMP records that use them.
                classIdToClassName.put(classId, className);
                threadStackBuilder.addClass(classSerial, className);
                break;
            case HPROF_UNLOAD_CLASS:
                skipBytes(length);
                break;
            case HPROF_FRAME:
                long frameId = readId();
                String methodName = getNameFromId(readId());
                readId(); // skip method signature
                String sourceFile = getNameFromId(readId());
                classSerial = in.readInt();
                int lineNumber = in.readInt();
                threadStackBuilder.addFrame(frameId, classSerial, methodName, sourceFile, lineNumber);
                break;
            case HPROF_TRACE:
                // Skips the stack trace serial number.
                in.skipBytes(4);
                int threadSerial = in.readInt();
                int frameCount = in.readInt();
                long framesByteCount = (long) frameCount * identifierSize;
                // The 12 bytes are the three u4 header fields already read. The frame IDs must fit
                // in the rest of the record and in the file.
                if (frameCount < 0 || framesByteCount > length - 12 || in.position() + framesByteCount > fileSize) {
                    throw new DumpReadException.NonFatal("bad stack trace frame count of " + frameCount +
                            " at byte " + (in.position() - 4) + " of file.");
                }
                long[] frameIds = new long[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameIds[i] = readId();
                }
                threadStackBuilder.addStackTrace(threadSerial, frameIds);
                break;
            case HPROF_HEAP_DUMP: // fall through
            case HPROF_HEAP_DUMP_SEGMENT:
                try {
                    // Heap dump segments may repeat. Each call continues the same builder.
                    readHeapDump(length);
                } catch (EOFException e) {
                    // An EOF inside a segment is reported and reading continues. The next tag read
                    // then normally hits EOF and ends the stream.
                    handleUnexpectedEOF();
                }
                break;
            case HPROF_HEAP_DUMP_END:
                // Ignore, only marks the end of the heap dump.
                skipBytes(length);
                break;
            case HPROF_CPU_SAMPLES: // fall through
            case HPROF_CONTROL_SETTINGS: // fall through
            case HPROF_LOCKSTATS_WAIT_TIME: // fall through
            case HPROF_LOCKSTATS_HOLD_TIME: // fall through
            case HPROF_ALLOC_SITES: // fall through
            case HPROF_HEAP_SUMMARY: // fall through
            case HPROF_END_THREAD: // fall through
                skipBytes(length);
                break;
            case HPROF_START_THREAD:
                skipBytes(length);
                break;
            default:
                System.err.println("Detected top-level record of unrecognized type " + recordTag +
                        " and length " + length + " at file position " + in.position());
                skipBytes(length);
                break;
        }
    }

    private void readHeapDump(long length) throws IOException {
        // The builder is created lazily so it receives the creation date, ID size, pointer size
        // and internal heap info found in earlier records.
        if (heapBuilder == null) {
            heapBuilder = new HeapBuilder(hprofFile, creationDate, identifierSize,
                    hprofPointerSize, internalHeapInfo, threadStackBuilder, flags);
        }
        // Sub-records are read until this position. A sub-record that crosses it is not detected
        // here.
        long endPosition = in.position() + length;

        while (in.position() < endPosition) {
            long objId;
            int threadSerial, frameNumber;
            int subTag = in.readUnsignedByte();
            switch (subTag) {
                case HPROF_GC_ROOT_JNI_GLOBAL:
                    objId = readId();
                    // Skip global ref ID.
                    readId();
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.JNI_GLOBAL));
                    break;
                case HPROF_GC_ROOT_JNI_LOCAL:
                    objId = readId();
                    // Skip thread serial number and frame # in stack trace.
                    skipBytes(8);
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.JNI_LOCAL));
                    break;
                case HPROF_GC_ROOT_JAVA_FRAME:
                    objId = readId();
                    threadSerial = in.readInt();
                    frameNumber = in.readInt();
                    heapBuilder.addGCRoot(new HeapGCRoot.JavaLocal(objId, threadSerial, frameNumber));
                    break;
                case HPROF_GC_ROOT_NATIVE_STACK:
                    objId = readId();
                    // skip threadId serial number
                    skipBytes(4);
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.NATIVE_STACK));
                    break;
                case HPROF_GC_ROOT_STICKY_CLASS:
                    objId = readId();
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.SYSTEM_CLASS));
                    break;
                case HPROF_GC_ROOT_THREAD_BLOCK:
                    objId = readId();
                    // skip thread serial number
                    skipBytes(4);
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.THREAD_BLOCK));
                    break;
                case HPROF_GC_ROOT_MONITOR_USED:
                    objId = readId();
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.BUSY_MONITOR));
                    break;
                case HPROF_GC_ROOT_THREAD_OBJ:
                    objId = readId();
                    threadSerial = in.readInt();
                    // skip stack trace serial number
                    in.readInt();
                    threadStackBuilder.addThread(threadSerial, objId);
                    // Thread objects are recorded with the same root type as thread blocks, after
                    // being registered so stacks can be tied to the thread.
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.THREAD_BLOCK));
                    break;
                case HPROF_GC_INSTANCE_DUMP:
                    readInstance();
                    break;
                case HPROF_GC_OBJ_ARRAY_DUMP:
                    readArray(false);
                    break;
                case HPROF_GC_PRIM_ARRAY_DUMP:
                    readArray(true);
                    break;
                case HPROF_GC_CLASS_DUMP:
                    readClass();
                    break;
                case HPROF_GC_ROOT_UNKNOWN:
                    objId = readId();
                    heapBuilder.addGCRoot(new HeapGCRoot(objId, HeapGCRoot.RootType.UNKNOWN));
                    break;
                default:
                    long bytesLeft = endPosition - in.position();
                    // Sub-records have no length prefix, so an unknown tag leaves no way to
                    // resynchronize. Parsing stops here.
                    throw new DumpReadException.NonFatal("unrecognized heap dump sub-record type: "
                            + subTag + ". Current position = " + in.position() +
                            ", bytes left until end of heap dump segment = " + bytesLeft);
            }
        }
    }

    private void readInstance() throws IOException {
        // Records the offset of the sub-record body after the tag byte, so field values can be
        // read again from the file later.
        long position = in.position();
        long objectId = readId();
        skipBytes(4); // stack trace serial number
        long classId = readId();
        int remainingBytesInInstance = in.readInt();
        // Field values are not decoded during this pass. Only the object's ID, class and offset
        // are kept.
        skipBytes(remainingBytesInInstance);
        heapBuilder.addInstance(objectId, classId, position);
    }

    private void readArray(boolean primitive) throws IOException {
        long position = in.position();
        long objectId = readId();
        skipBytes(4); // skip stack trace serial number
        int elems = in.readInt();
        if (primitive) {
            byte typeCode = in.readByte();
            if(!JField.validPrimitiveTypeCodeInDump(typeCode)){
                throw new DumpReadException.NonFatal("Invalid typecode for primitive array: " + typeCode);
            }
            char sigChar = JField.primitiveTypeCodeToCharSig(typeCode);
            // The size is computed in long so that element count times element width cannot
            // overflow int.
            long byteCountLong = JField.primitiveTypeCodeToSize(typeCode) * (long)elems;
            // An array that runs past the end of the file is not added, and everything up to end
            // of file is skipped so the next read hits EOF.
            if (in.position() + byteCountLong <= fileSize) {
                skipBytes(byteCountLong);
                heapBuilder.addPrimitiveArray(objectId, sigChar, position, elems);
            } else {
                System.err.println("Warning: dump may be corrupt. Primitive (" +
                        sigChar + ") array at position " + in.position() +
                        "is too long: " + byteCountLong);
                skipBytes(fileSize - in.position());
            }
        } else {
            long elementClassId = readId();
            // Ignore contents of object arrays
            long byteCountLong = (long) identifierSize * elems;
            if (in.position() + byteCountLong <= fileSize) {
                skipBytes(byteCountLong);
                heapBuilder.addObjectArray(objectId, elementClassId, position, elems);
            } else {
                System.err.println("Warning: dump may be corrupt. Object array at position " +
                        in.position() + "is too long: " + byteCountLong);
                skipBytes(fileSize - in.position());
            }
        }
    }


    private void readClass() throws IOException {
        long classId, superClassId, classLoaderId;
        classId = readId();
        String className = classIdToClassName.get(classId);
        if (className == null) {
            String hexId = Long.toHexString(classId);
            System.err.println("Class name not found for id " + hexId);
            className = "unknown-name@" + hexId;
        }
        skipBytes(4); // skip stack trace serial number
        superClassId = readId();
        classLoaderId = readId();
        long signersId = readId();
        long protectionDomainId = readId();
        readId(); // reserved
        readId(); // reserved
        int instanceSize = in.readInt();

        int constPoolSize = in.readUnsignedShort();
        for (int i = 0; i < constPoolSize; i++) {
            in.readUnsignedShort(); // index
            readValue(); // Ignore
        }
        int numStaticFields = in.readUnsignedShort();
        // The signers and protection domain are kept as two extra static pseudo-fields, but only
        // when at least one of them is non-zero.
        int numQuaziStaticFields = (signersId != 0 || protectionDomainId != 0) ? 2 : 0;
        int numStaticFieldsWithQuazi = numStaticFields + numQuaziStaticFields;
        JField[] staticFields = (numStaticFieldsWithQuazi > 0) ? new JField[numStaticFieldsWithQuazi] : JClass.NO_FIELDS;
        JThing[] staticValues = (numStaticFieldsWithQuazi > 0) ? new JThing[numStaticFieldsWithQuazi] : JClass.NO_VALUES;

        if (numStaticFields > 0) {
            // Fields are filled from the last index down, so the array holds them in the reverse
            // of file order. Instance fields below follow the same rule.
            for (int i = numStaticFields - 1; i >= 0; i--) {
                long nameId = readId();
                byte typeCode = in.readByte();
                if(!JField.validTypeCodeInDump(typeCode)){
                    throw new DumpReadException("Invalid typecode: " + typeCode);
                }
                JThing val = readValueForTypeCode(typeCode);
                String fieldName = getNameFromId(nameId);
                staticFields[i] = new JField(fieldName, typeCode);
                staticValues[i] = val;
            }
        }
        if (numQuaziStaticFields > 0) {
            // The pseudo-fields take the two slots after the real statics, matching the values set
            // below.
            JField.addStaticQuaziFields(staticFields);
            staticValues[numStaticFields] = new JUnresolvedObj(signersId);
            staticValues[numStaticFields + 1] = new JUnresolvedObj(protectionDomainId);
        }
        // Static fields that hold objects become GC roots.
        for (int i = 0; i < numStaticFieldsWithQuazi; ++i) {
            if (staticFields[i].typeCode == JField.T_CLASS ){
                // T_CLASS values are always created as JUnresolvedObj by readValueForTypeCode,
                // so this cast holds. Null references (ID 0) are not roots.
                long objId = (((JUnresolvedObj) staticValues[i]).readId());
                if (objId != 0) {
                    heapBuilder.addGCRoot(new HeapGCRoot.JavaStatic(objId, className, staticFields[i].name));
                }
            }
        }
        int numInstanceFields = in.readUnsignedShort();
        JField[] instanceFields = numInstanceFields > 0 ? new JField[numInstanceFields] : JClass.NO_FIELDS;

        for (int i = numInstanceFields - 1; i >= 0; i--) {
            long nameId = readId();
            byte typeCode = in.readByte();
            if(!JField.validTypeCodeInDump(typeCode)){
                throw new DumpReadException("Invalid typecode: " + typeCode);
            }
            String fieldName = getNameFromId(nameId);
            instanceFields[i] = new JField(fieldName, typeCode);
        }
        JClass jc = new JClass(classId, className, superClassId, classLoaderId, instanceFields,
                staticFields, staticValues, instanceSize);

        heapBuilder.addClass(jc);
    }

    private void skipBytes(long numBytes) throws IOException {
        if (numBytes == 0) {
            return;
        }
        // Checks up front so a bad length fails as NonFatal instead of reading past the end of the
        // file.
        if (in.position() + numBytes > fileSize) {
            throw new DumpReadException.NonFatal("Cannot skip " + numBytes +
                    " bytes from position " + in.position() + ": file length exceeded.");
        }
        long remainingBytes = numBytes;

        do {
            // skipBytes takes an int, so skips of 2 GB or more are done in chunks.
            int n =  (int) Math.min(remainingBytes, Integer.MAX_VALUE);
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                throw new DumpReadException.NonFatal("Cannot skip " + n +
                        " bytes from position " + in.position() + ": skipBytes() returned " + skipped);
            }
            remainingBytes -= skipped;
            // Only check for EOF if we still have bytes to skip. Otherwise,
            // if we reached the end of file exactly, subsequent read attempts
            // will produce EOFException, and that's the expected way of terminating
            // the record stream.
            if ((remainingBytes > 0) && in.position() >= fileSize) {
                throw new DumpReadException.NonFatal("Reached end of file while trying to skip " +
                        numBytes + " bytes");
            }
        } while (remainingBytes > 0);
    }

    private int readVersionHeader() throws IOException {
        final int maxLen = 20;
        char[] buf = new char[maxLen];
        int len = 0, i = 0;
        char c;

        // Reads at most 20 bytes. A header with no terminator within 20 bytes is rejected below.
        while ((c = (char) in.readByte()) != 0 && len < maxLen) {
            buf[i++] = c;
            len++;
        }
        // Includes the terminating zero char, if it fits into the buffer
        String version = new String(buf, 0, Math.min(len + 1, maxLen));
        if (len == maxLen) {
            throw new DumpReadException("the file does not look like a valid heap dump, starts with: " + version);
        }
        Integer  res = VERSIONS.get(version);
        if (res == null) {
            throw new DumpReadException("invalid dump version: " + version);
        }
        // Identity comparison works here because 0xffff is outside the Integer cache, and both
        // sides come from the same autoboxed constant stored in VERSIONS.
        if (res == VERSION_ANDROID_UNCONVERTED) {
            throw new DumpReadException("\nthis looks like an Android dump in the original format.\n" +
                    "Please use the hprof-conv utility from the Android SDK to convert it into\n" +
                    "the common HPROF format first. For more information, see\n" +
                    "https://android-developers.googleblog.com/2011/03/memory-analysis-for-android.html");
        }
        return res;
    }

    private void setJvmInfo(String info) {
        internalHeapInfo = InternalHeapInfo.parse(info);
        if (internalHeapInfo != null) {
            hprofPointerSize = internalHeapInfo.jvmPointerSize;
            System.err.println("\rInternal heap info version " + internalHeapInfo.version + " found");
            System.err.println("\r" + internalHeapInfo.toString());
            System.err.println("\rSpecified in JVM dump pointer size = " + hprofPointerSize +
                    " bytes, JVM object alignment = " + internalHeapInfo.minObjAlignment);
        } else {
            System.err.println("\rCould not parse the internal dump info string:");
            System.err.println(info);
        }
    }

    private long readId() throws IOException {
        if (identifierSize == 4) {
            // A 4-byte ID is treated as unsigned, so values of 2^31 and above do not come out
            // negative.
            return in.readInt() & 0xffffffffL;
        } else {
            return in.readLong();
        }
    }

    private JThing readValue() throws IOException {
        byte typeCode = in.readByte();
        return readValueForTypeCode(typeCode);
    }

    private JThing readValueForTypeCode(byte typeCode) throws IOException {
        switch (typeCode) {
            case JField.T_CLASS:
                long id = readId();
                return new JUnresolvedObj(id);
            case JField.T_BOOLEAN:
                byte val = in.readByte();
                // Only 0 and 1 are accepted. Any other byte means the stream is misaligned or
                // corrupt.
                if(val != 0x0 && val != 0x1){
                    throw new DumpReadException("Illegal boolean value read: " + val);
                }
                return new JValue.JBoolean(val != 0x0);
            case JField.T_CHAR:
                return new JValue.JChar(in.readChar());
            case JField.T_FLOAT:
                return new JValue.JFloat(in.readFloat());
            case JField.T_DOUBLE:
                return new JValue.JDouble(in.readDouble());
            case JField.T_BYTE:
                return new JValue.JByte(in.readByte());
            case JField.T_SHORT:
                return new JValue.JShort(in.readShort());
            case JField.T_INT:
                return new JValue.JInt(in.readInt());
            case JField.T_LONG:
                return new JValue.JLong(in.readLong());
            default:
                throw new DumpReadException("Bad typecode: " + typeCode);
        }
    }

    private String getNameFromId(long id) {
        // ID 0 is a null name reference and maps to the empty string. IDs with no stored string
        // get a readable placeholder.
        if (id == 0) {
            return "";
        }
        String name = hprofStringIdToString.get(id);
        return (name == null) ? "unknown, ID=" + Long.toHexString(id) : name;
    }

    private void handleUnexpectedEOF() {
        System.err.println("Unexpected EOF - will miss information");
        heapBuilder.markDumpTruncated();
    }

    private final static int MAGIC_NUMBER = 0x4A415641; // "JAVA"
    private final static int VERSION_JDK12BETA4 = 1;
    private final static int VERSION_JDK6 = 2;
    private final static int VERSION_ANDROID_UNCONVERTED = 0xffff;
    /**
     * The keys omit the leading "JAVA", which is consumed as the int magic number before the
     * header is read.
     */
    private static final HashMap<String, Integer> VERSIONS = new HashMap<>();
    static {
        VERSIONS.put(" PROFILE 1.0.1\0", VERSION_JDK12BETA4);
        VERSIONS.put(" PROFILE 1.0.2\0", VERSION_JDK6);
        VERSIONS.put(" PROFILE 1.0.2.m\0", VERSION_JDK6);
        VERSIONS.put(" PROFILE 1.0.3\0", VERSION_ANDROID_UNCONVERTED);
    }


    private final static int HPROF_UTF8 = 0x01;
    private final static int HPROF_LOAD_CLASS = 0x02;
    private final static int HPROF_UNLOAD_CLASS = 0x03;
    private final static int HPROF_FRAME = 0x04;
    private final static int HPROF_TRACE = 0x05;
    private final static int HPROF_ALLOC_SITES = 0x06;
    private final static int HPROF_HEAP_SUMMARY = 0x07;
    private final static int HPROF_START_THREAD = 0x0a;
    private final static int HPROF_END_THREAD = 0x0b;
    private final static int HPROF_HEAP_DUMP = 0x0c;
    private final static int HPROF_CPU_SAMPLES = 0x0d;
    private final static int HPROF_CONTROL_SETTINGS = 0x0e;
    private final static int HPROF_LOCKSTATS_WAIT_TIME = 0x10;
    private final static int HPROF_LOCKSTATS_HOLD_TIME = 0x11;
    private final static int HPROF_GC_ROOT_UNKNOWN = 0xff;
    private final static int HPROF_GC_ROOT_JNI_GLOBAL = 0x01;
    private final static int HPROF_GC_ROOT_JNI_LOCAL = 0x02;
    private final static int HPROF_GC_ROOT_JAVA_FRAME = 0x03;
    private final static int HPROF_GC_ROOT_NATIVE_STACK = 0x04;
    private final static int HPROF_GC_ROOT_STICKY_CLASS = 0x05;
    private final static int HPROF_GC_ROOT_THREAD_BLOCK = 0x06;
    private final static int HPROF_GC_ROOT_MONITOR_USED = 0x07;
    private final static int HPROF_GC_ROOT_THREAD_OBJ = 0x08;
    private final static int HPROF_GC_CLASS_DUMP = 0x20;
    private final static int HPROF_GC_INSTANCE_DUMP = 0x21;
    private final static int HPROF_GC_OBJ_ARRAY_DUMP = 0x22;
    private final static int HPROF_GC_PRIM_ARRAY_DUMP = 0x23;
    private final static int HPROF_HEAP_DUMP_SEGMENT = 0x1c;
    private final static int HPROF_HEAP_DUMP_END = 0x2c;
}

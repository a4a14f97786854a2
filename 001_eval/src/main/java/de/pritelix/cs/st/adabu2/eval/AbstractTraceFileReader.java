/*
 * Reads a binary trace file of recorded program events and hands each event to a protected hook
 * method that subclasses can override. readTrace pulls records from a buffered DataInputStream;
 * each record starts with a one-byte tag, then a thread id (purge records have none), then fields
 * specific to that tag, and the tag picks the handler. Method, field and class name records fill
 * the three id mappers that later records are resolved through, and assertions check that those
 * ids were defined. Method start and end records keep two per-thread stacks in step, the call
 * stack and a stack of store-site maps, which subclasses query through getActiveMethod and
 * getCallerOfActiveMethod. Most other hooks are empty by default.
 */
package de.pritelix.cs.st.adabu2.eval;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.log4j.Logger;
import org.softevo.util.ObjectIdMapper;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;

public abstract class AbstractTraceFileReader {

    /**
     * Event tags: the byte read at the start of each record is matched against these constants in
     * readTrace's switch, so their values must equal the tag bytes in the trace file, and each tag
     * fixes how many bytes follow.
     */
    private final static byte EV_FINALIZED = 1;

    private static final byte EV_METHODNAME = 2;

    private static final byte EV_FIELDNAME = 3;

    private static final byte EV_CLASSNAME = 4;

    private static final byte EV_METHODSTART = 5;

    private static final byte EV_METHODEND = 6;

    private static final byte EV_CALLSITE = 7;

    private static final byte EV_FIELDWRITE_BOOLEAN = 8;

    private static final byte EV_FIELDWRITE_BYTE = 9;

    private static final byte EV_FIELDWRITE_SHORT = 10;

    private static final byte EV_FIELDWRITE_CHAR = 11;

    private static final byte EV_FIELDWRITE_INT = 12;

    private static final byte EV_FIELDWRITE_LONG = 13;

    private static final byte EV_FIELDWRITE_FLOAT = 14;

    private static final byte EV_FIELDWRITE_DOUBLE = 15;

    private static final byte EV_FIELDWRITE_OBJECT = 16;

    private static final byte EV_PARAMETER_OBJECT = 17;

    private static final byte EV_OBJECTCREATED = 18;

    private static final byte EV_ARRAYCREATED = 20;

    private static final byte EV_ARRAYREAD_BYTE = 21;

    private static final byte EV_ARRAYREAD_SHORT = 22;

    private static final byte EV_ARRAYREAD_CHAR = 23;

    private static final byte EV_ARRAYREAD_INT = 24;

    private static final byte EV_ARRAYREAD_LONG = 25;

    private static final byte EV_ARRAYREAD_FLOAT = 26;

    private static final byte EV_ARRAYREAD_DOUBLE = 27;

    private static final byte EV_ARRAYREAD_OBJECT = 28;

    private static final byte EV_ARRAYWRITE_BYTE = 29;

    private static final byte EV_ARRAYWRITE_SHORT = 30;

    private static final byte EV_ARRAYWRITE_CHAR = 31;

    private static final byte EV_ARRAYWRITE_INT = 32;

    private static final byte EV_ARRAYWRITE_LONG = 33;

    private static final byte EV_ARRAYWRITE_FLOAT = 34;

    private static final byte EV_ARRAYWRITE_DOUBLE = 35;

    private static final byte EV_ARRAYWRITE_OBJECT = 36;

    private static final byte EV_EXCEPTIONAL_METHODEND = 37;

    private static final byte EV_ASTORE = 38;

    private static final byte EV_FIELDREAD_BOOLEAN = 39;

    private static final byte EV_FIELDREAD_BYTE = 40;

    private static final byte EV_FIELDREAD_SHORT = 41;

    private static final byte EV_FIELDREAD_CHAR = 42;

    private static final byte EV_FIELDREAD_INT = 43;

    private static final byte EV_FIELDREAD_LONG = 44;

    private static final byte EV_FIELDREAD_FLOAT = 45;

    private static final byte EV_FIELDREAD_DOUBLE = 46;

    private static final byte EV_FIELDREAD_OBJECT = 47;

    private static final byte EV_PURGE = 48;

    private static final byte EV_PARAMETER_BOOL = 49;

    private static final byte EV_PARAMETER_BYTE = 50;

    private static final byte EV_PARAMETER_SHORT = 51;

    private static final byte EV_PARAMETER_CHAR = 52;

    private static final byte EV_PARAMETER_INT = 53;

    private static final byte EV_PARAMETER_LONG = 54;

    private static final byte EV_PARAMETER_FLOAT = 55;

    private static final byte EV_PARAMETER_DOUBLE = 56;

    /**
     * Return of an object reference has tag 19, between the object-created and array-created tags;
     * the other return kinds use 57 to 61.
     */
    private static final byte EV_RETURN_OBJECT = 19;

    private static final byte EV_RETURN_INT = 57;

    private static final byte EV_RETURN_FLOAT = 58;

    private static final byte EV_RETURN_LONG = 59;

    private static final byte EV_RETURN_DOUBLE = 60;

    private static final byte EV_RETURN_VOID = 61;

    /**
     * Reserved object id that isStaticIdentifier tests for.
     */
    public static final int ID_STATIC = -2;

    /**
     * Reserved object id that isNull treats the same as a Java null.
     */
    public static final int ID_NULL = -3;

    /* Only used internally */
    public static final int IDENTIFIER_NULL = -4;

    /**
     * Buffer size in bytes, 8,192,000, for the BufferedInputStream that readTrace wraps around the
     * file.
     */
    private static final int BUFFERSIZE = 8192000;

    /**
     * The trace file.
     */
    protected File traceFile;

    /**
     * Maps ints to Identifier objects.
     */
    protected ObjectIdMapper<MethodIdentifier> methodNameToIdMapper;

    /**
     * Maps ints to Identifier objects.
     */
    protected ObjectIdMapper<FieldIdentifier> fieldNameToIdMapper;

    /**
     * Maps ints to class names.
     */
    protected ObjectIdMapper<String> classNameToIdMapper;

    /**
     * Maps threads to their call stack.
     */
    protected HashMap<Integer, CallStack> threadIdToCallStackMap;

    /**
     * Records for each thread the call site id that is active for the
     * subsequent event.
     */
    protected HashMap<Integer, Integer> threadIdToCallSiteMap;

    /**
     * Store the objects that are written in the current method.
     * ThreadId->MethodDepth->Map<StoreSiteId,storedObject>
     */
    protected HashMap<Integer, Stack<HashMap<Integer, Integer>>> threadIdToStoredObjectsSetMap;

    /**
     * Receives the percentage progress messages that readTrace logs at debug level.
     */
    private final static Logger logger = Logger
	    .getLogger(AbstractTraceFileReader.class);

    /**
     * Creates empty mappers and thread maps; the same instance keeps its mappings and stacks
     * across calls, so reading a second trace with one reader starts from the first trace's ids
     * and stacks.
     */
    public AbstractTraceFileReader(File traceFile) {
	this.traceFile = traceFile;
	this.methodNameToIdMapper = new ObjectIdMapper<MethodIdentifier>();
	this.fieldNameToIdMapper = new ObjectIdMapper<FieldIdentifier>();
	this.classNameToIdMapper = new ObjectIdMapper<String>();
	// Registers IDENTIFIER_NULL with a null class name, so a record whose class id is -4 passes
	// the class assertions and resolves to a null class name instead of an unknown id.
	this.classNameToIdMapper.put(IDENTIFIER_NULL, null);
	this.threadIdToCallStackMap = new HashMap<Integer, CallStack>();
	this.threadIdToCallSiteMap = new HashMap<Integer, Integer>();
	this.threadIdToStoredObjectsSetMap = new HashMap<Integer, Stack<HashMap<Integer, Integer>>>();
    }

    /**
     * Leaves traceFile null, so this reader must be used through readTrace(File); the no-argument
     * readTrace would hand null to FileInputStream.
     */
    public AbstractTraceFileReader() {
	this(null);
    }

    /**
     * Reads the file given to the constructor.
     */
    public void readTrace() throws IOException {
	readTrace(this.traceFile);
    }

    /**
     * Read all the data from the given trace file.
     * 
     * @param theTraceFile
     *            The trace file to read.
     * @throws IOException
     *             If there is problem reading theTraceFile.
     */
    public void readTrace(File theTraceFile) throws IOException {
	// Kept outside the inner try so the finally block can close it whether reading ends by EOF, by
	// an illegal tag or by another I/O error.
	FileInputStream fileStream = null;
	try {
	    fileStream = new FileInputStream(theTraceFile);
	    // File length in bytes, the denominator of the progress percentage.
	    long fileSize = theTraceFile.length();
	    // CountingInputStream sits between the buffer and the DataInputStream so getCount reports
	    // how many bytes the decoder has consumed so far.
	    CountingInputStream cis = new CountingInputStream(
		    new BufferedInputStream(fileStream, BUFFERSIZE));
	    DataInputStream dis = new DataInputStream(cis);
	    boolean loop = true;
	    long eventsRead = 0;
	    // Pattern "00" formats the percentage as a whole number with at least two digits, for
	    // example 7.4 becomes "07".
	    NumberFormat formatter = new DecimalFormat("00");
	    try {
		String percentageString = null;
		// Called once before the first record is read.
		handleTraceStart();
		while (loop) {
		    // Progress is checked only every 50,000 events. Example: after 50,000 events with
		    // 1,000,000 of 20,000,000 bytes consumed, 5.0 gives "05", which is only remembered; if
		    // the next check gives "10", the earlier "05% done." is logged. The first value is
		    // never logged, since there is nothing to compare it with yet.
		    if (eventsRead > 0 && eventsRead % 50000 == 0) {
			double percentageDone = cis.getCount() * 100.0
				/ (fileSize * 1.0);
			String newPercentageString = formatter
				.format(percentageDone);
			if (percentageString != null
				&& !newPercentageString.equals(percentageString)) {
			    logger.debug(percentageString + "% done.");
			}
			percentageString = newPercentageString;
		    }
		    int methodId;
		    int fieldId;
		    Integer classId;
		    Integer targetObjectId;
		    Integer objectId;
		    int valueObjectId;
		    Integer arrayId;
		    Integer newObjectId;
		    int newSiteId;
		    int newArrayId;
		    int index;
		    int parameterId;
		    int value;
		    boolean booleanValue;
		    short shortValue;
		    char charValue;
		    byte byteValue;
		    long longValue;
		    float floatValue;
		    double doubleValue;
		    String className;
		    String typeDesc;
		    String methodDescriptor;
		    String fieldDescriptor;
		    String exceptionClassName;
		    // Reading the tag byte is where a file that ends cleanly between records raises
		    // EOFException and stops the loop.
		    byte eventId = dis.readByte();
		    // Purge records are the only ones without a thread id: the tag is followed directly by
		    // the purged object id.
		    if (eventId == EV_PURGE) {
			int purgedObjectId = dis.readInt();
			handlePurgeEvent(purgedObjectId);
		    } else {
			// Every other record carries the thread id right after the tag; it is boxed once and
			// passed on to the handler.
			Integer threadId = dis.readInt();
			switch (eventId) {
			case EV_FINALIZED:
			    objectId = dis.readInt();
			    handleFinalizedEvent(threadId, objectId);
			    break;
			case EV_METHODNAME:
			    methodId = dis.readInt();
			    methodDescriptor = dis.readUTF();
			    handleMethodNameEvent(methodId, methodDescriptor);
			    break;
			case EV_FIELDNAME:
			    fieldId = dis.readInt();
			    fieldDescriptor = dis.readUTF();
			    handleFieldNameEvent(fieldId, fieldDescriptor);
			    break;
			case EV_CLASSNAME:
			    classId = dis.readInt();
			    // Class names are stored in slash form, so "java.lang.String" is kept as
			    // "java/lang/String".
			    className = dis.readUTF().replace('.', '/');
			    handleClassNameEvent(classId, className);
			    break;
			case EV_METHODSTART:
			    methodId = dis.readInt();
			    // The method id must come from an earlier method-name record; with assertions
			    // disabled the id goes unchecked and whatever getObject yields for it is passed
			    // on.
			    assert this.methodNameToIdMapper.contains(methodId) : "Method identifier "
				    + methodId + " undefined.";
			    // Id of the receiver object, read after the method id; both ints must be consumed
			    // to keep the stream aligned for the next tag.
			    int thisObjectId = dis.readInt();
			    MethodIdentifier identifier = this.methodNameToIdMapper
				    .getObject(methodId);
			    handleMethodStartEvent(threadId, identifier,
				    thisObjectId);
			    break;
			case EV_METHODEND:
			    methodId = dis.readInt();
			    assert this.methodNameToIdMapper.contains(methodId) : "Method identifier "
				    + methodId + " undefined.";
			    identifier = this.methodNameToIdMapper
				    .getObject(methodId);
			    handleMethodEndEvent(threadId, identifier);
			    break;
			// Unlike a normal method end, this record carries no method id, only the exception
			// class name; the ended method is found from the thread's call stack.
			case EV_EXCEPTIONAL_METHODEND:
			    exceptionClassName = dis.readUTF();
			    handleExceptionalMethodEndEvent(threadId,
				    exceptionClassName);
			    break;
			// Call-site records only remember the id for the thread; the next method start on that
			// thread attaches it.
			case EV_CALLSITE:
			    Integer callSiteId = dis.readInt();
			    handleCallSiteIdEvent(threadId, callSiteId);
			    break;
			// Field writes read target object id, field id and then a value whose width depends on
			// the tag (8 bytes for double and long, 4 for float and int, 2 for char and short, 1
			// for byte and boolean).
			case EV_FIELDWRITE_DOUBLE:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    doubleValue = dis.readDouble();
			    handleFieldWriteDoubleEvent(threadId,
				    targetObjectId, this.fieldNameToIdMapper
					    .getObject(fieldId), doubleValue);
			    break;
			case EV_FIELDWRITE_FLOAT:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    floatValue = dis.readFloat();
			    handleFieldWriteFloatEvent(threadId,
				    targetObjectId, this.fieldNameToIdMapper
					    .getObject(fieldId), floatValue);
			    break;
			case EV_FIELDWRITE_LONG:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    longValue = dis.readLong();
			    handleFieldWriteLongEvent(threadId,
				    targetObjectId, this.fieldNameToIdMapper
					    .getObject(fieldId), longValue);
			    break;
			case EV_FIELDWRITE_INT:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    value = dis.readInt();
			    handleFieldWriteIntEvent(threadId, targetObjectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    value);
			    break;
			case EV_FIELDWRITE_CHAR:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    charValue = dis.readChar();
			    handleFieldWriteCharEvent(threadId, targetObjectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    charValue);
			    break;
			case EV_FIELDWRITE_SHORT:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    shortValue = dis.readShort();
			    handleFieldWriteShortEvent(threadId,
				    targetObjectId, this.fieldNameToIdMapper
					    .getObject(fieldId), shortValue);
			    break;
			case EV_FIELDWRITE_BYTE:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    byteValue = dis.readByte();
			    handleFieldWriteByteEvent(threadId, targetObjectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    byteValue);
			    break;
			case EV_FIELDWRITE_BOOLEAN:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    booleanValue = dis.readBoolean();
			    handleFieldWriteBooleanEvent(threadId,
				    targetObjectId, this.fieldNameToIdMapper
					    .getObject(fieldId), booleanValue);
			    break;
			// Object field writes carry two more ints than primitive ones: the id of the written
			// object and its class id, which is resolved to a class name before the hook is
			// called.
			case EV_FIELDWRITE_OBJECT:
			    targetObjectId = dis.readInt();
			    fieldId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    valueObjectId = dis.readInt();
			    classId = dis.readInt();
			    assert this.classNameToIdMapper.contains(classId.intValue()) : "Class identifier "
				    + classId + " undefined.";
			    className = this.classNameToIdMapper
				    .getObject(classId);
			    FieldIdentifier fieldIdentifier = this.fieldNameToIdMapper
				    .getObject(fieldId);
			    handleFieldWriteObjectEvent(threadId,
				    targetObjectId, fieldIdentifier, valueObjectId,
				    className);
			    break;
			// Parameter records carry a parameter id and a typed value but no method id.
			case EV_PARAMETER_DOUBLE:
			    parameterId = dis.readInt();
			    doubleValue = dis.readDouble();
			    handleDoubleParameterPassedEvent(threadId,
				    parameterId, doubleValue);
			    break;
			case EV_PARAMETER_FLOAT:
			    parameterId = dis.readInt();
			    floatValue = dis.readFloat();
			    handleFloatParameterPassedEvent(threadId,
				    parameterId, floatValue);
			    break;
			case EV_PARAMETER_LONG:
			    parameterId = dis.readInt();
			    longValue = dis.readLong();
			    handleLongParameterPassedEvent(threadId,
				    parameterId, longValue);
			    break;
			case EV_PARAMETER_INT:
			    parameterId = dis.readInt();
			    value = dis.readInt();
			    handleIntParameterPassedEvent(threadId, parameterId,
				    value);
			    break;
			case EV_PARAMETER_CHAR:
			    parameterId = dis.readInt();
			    charValue = dis.readChar();
			    handleCharParameterPassedEvent(threadId,
				    parameterId, charValue);
			    break;
			case EV_PARAMETER_SHORT:
			    parameterId = dis.readInt();
			    shortValue = dis.readShort();
			    handleShortParameterPassedEvent(threadId,
				    parameterId, shortValue);
			    break;
			case EV_PARAMETER_BYTE:
			    parameterId = dis.readInt();
			    byteValue = dis.readByte();
			    handleByteParameterPassedEvent(threadId,
				    parameterId, byteValue);
			    break;
			case EV_PARAMETER_BOOL:
			    parameterId = dis.readInt();
			    booleanValue = dis.readBoolean();
			    handleBooleanParameterPassedEvent(threadId,
				    parameterId, booleanValue);
			    break;
			// Object parameters carry the object id as a plain int value.
			case EV_PARAMETER_OBJECT:
			    parameterId = dis.readInt();
			    value = dis.readInt();
			    handleObjectParameterPassedEvent(threadId,
				    parameterId, value);
			    break;
			// Return records carry only the value; a void return carries nothing after the thread
			// id.
			case EV_RETURN_DOUBLE:
			    doubleValue = dis.readDouble();
			    handleDoubleReturnedEvent(threadId, doubleValue);
			    break;
			case EV_RETURN_FLOAT:
			    floatValue = dis.readFloat();
			    handleFloatReturnedEvent(threadId, floatValue);
			    break;
			case EV_RETURN_LONG:
			    longValue = dis.readLong();
			    handleLongReturnedEvent(threadId, longValue);
			    break;
			case EV_RETURN_INT:
			    value = dis.readInt();
			    handleIntegerReturnedEvent(threadId, value);
			    break;
			case EV_RETURN_VOID:
			    handleVoidReturnedEvent(threadId);
			    break;
			case EV_RETURN_OBJECT:
			    value = dis.readInt();
			    handleObjectReturnedEvent(threadId, value);
			    break;
			// Field order is new object id, class id, then allocation site id; the class id is
			// resolved to a name before the hook is called.
			case EV_OBJECTCREATED:
			    newObjectId = dis.readInt();
			    classId = dis.readInt();
			    assert this.classNameToIdMapper.contains(classId.intValue()) : "Class identifier "
				    + classId + " undefined.";
			    newSiteId = dis.readInt();
			    className = this.classNameToIdMapper
				    .getObject(classId);
			    handleObjectCreatedEvent(threadId, newObjectId,
				    className, newSiteId);
			    break;
			// Array creation carries a UTF type descriptor rather than a class id.
			case EV_ARRAYCREATED:
			    newArrayId = dis.readInt();
			    typeDesc = dis.readUTF();
			    handleArrayCreatedEvent(threadId, newArrayId,
				    typeDesc);
			    break;
			// Primitive array reads and writes share one layout: array id, index, then a value of
			// the tag's width.
			case EV_ARRAYREAD_BYTE:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    byteValue = dis.readByte();
			    handleArrayReadByteEvent(threadId, arrayId, index,
				    byteValue);
			    break;
			case EV_ARRAYREAD_SHORT:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    shortValue = dis.readShort();
			    handleArrayReadShortEvent(threadId, arrayId, index,
				    shortValue);
			    break;
			case EV_ARRAYREAD_CHAR:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    charValue = dis.readChar();
			    handleArrayReadCharEvent(threadId, arrayId, index,
				    charValue);
			    break;
			case EV_ARRAYREAD_INT:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    value = dis.readInt();
			    handleArrayReadIntEvent(threadId, arrayId, index,
				    value);
			    break;
			case EV_ARRAYREAD_LONG:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    longValue = dis.readLong();
			    handleArrayReadLongEvent(threadId, arrayId, index,
				    longValue);
			    break;
			case EV_ARRAYREAD_FLOAT:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    floatValue = dis.readFloat();
			    handleArrayReadFloatEvent(threadId, arrayId, index,
				    floatValue);
			    break;
			case EV_ARRAYREAD_DOUBLE:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    doubleValue = dis.readDouble();
			    handleArrayReadDoubleEvent(threadId, arrayId, index,
				    doubleValue);
			    break;
			// Object array records put the class id before the index, unlike the primitive array
			// records; the read order must follow this layout or every later record is misread.
			case EV_ARRAYREAD_OBJECT:
			    arrayId = dis.readInt();
			    classId = dis.readInt();
			    assert this.classNameToIdMapper.contains(classId.intValue()) : "Class identifier "
				    + classId + " undefined.";
			    index = dis.readInt();
			    value = dis.readInt();
			    handleArrayReadObjectEvent(threadId, arrayId, index,
				    value, this.classNameToIdMapper
					    .getObject(classId));
			    break;
			case EV_ARRAYWRITE_BYTE:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    byteValue = dis.readByte();
			    handleArrayWriteByteEvent(threadId, arrayId, index,
				    byteValue);
			    break;
			case EV_ARRAYWRITE_SHORT:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    shortValue = dis.readShort();
			    handleArrayWriteShortEvent(threadId, arrayId, index,
				    shortValue);
			    break;
			case EV_ARRAYWRITE_CHAR:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    charValue = dis.readChar();
			    handleArrayWriteCharEvent(threadId, arrayId, index,
				    charValue);
			    break;
			case EV_ARRAYWRITE_INT:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    value = dis.readInt();
			    handleArrayWriteIntEvent(threadId, arrayId, index,
				    value);
			    break;
			case EV_ARRAYWRITE_LONG:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    longValue = dis.readLong();
			    handleArrayWriteLongEvent(threadId, arrayId, index,
				    longValue);
			    break;
			case EV_ARRAYWRITE_FLOAT:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    floatValue = dis.readFloat();
			    handleArrayWriteFloatEvent(threadId, arrayId,
				    index, floatValue);
			    break;
			case EV_ARRAYWRITE_DOUBLE:
			    arrayId = dis.readInt();
			    index = dis.readInt();
			    doubleValue = dis.readDouble();
			    handleArrayWriteDoubleEvent(threadId, arrayId,
				    index, doubleValue);
			    break;
			case EV_ARRAYWRITE_OBJECT:
			    arrayId = dis.readInt();
			    classId = dis.readInt();
			    assert this.classNameToIdMapper.contains(classId.intValue()) : "Class identifier "
				    + classId + " undefined.";
			    index = dis.readInt();
			    value = dis.readInt();
			    handleArrayWriteObjectEvent(threadId, arrayId,
				    index, value, this.classNameToIdMapper
					    .getObject(classId));
			    break;
			// Records the object id stored at a store site; handled by handleAStore below.
			case EV_ASTORE:
			    objectId = dis.readInt();
			    int aStoreSiteId = dis.readInt();
			    handleAStore(threadId, objectId, aStoreSiteId);
			    break;
			// Field reads take object id, field id and value in that order; the assertion comes
			// after the reads, so with assertions disabled the stream advances by the same amount.
			case EV_FIELDREAD_BOOLEAN:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    booleanValue = dis.readBoolean();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadBooleanEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    booleanValue);
			    break;
			case EV_FIELDREAD_BYTE:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    byteValue = dis.readByte();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadByteEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    byteValue);
			    break;
			case EV_FIELDREAD_SHORT:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    shortValue = dis.readShort();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadShortEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    shortValue);
			    break;
			case EV_FIELDREAD_CHAR:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    charValue = dis.readChar();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadCharEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    charValue);
			    break;
			case EV_FIELDREAD_INT:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    value = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadIntEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    value);
			    break;
			case EV_FIELDREAD_LONG:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    longValue = dis.readLong();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadLongEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    longValue);
			    break;
			case EV_FIELDREAD_FLOAT:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    floatValue = dis.readFloat();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadFloatEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    floatValue);
			    break;
			case EV_FIELDREAD_DOUBLE:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    doubleValue = dis.readDouble();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    handleFieldReadDoubleEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    doubleValue);
			    break;
			// Object field reads end with the value object id and its class id; both ids are
			// asserted to be defined before the class name is looked up.
			case EV_FIELDREAD_OBJECT:
			    objectId = dis.readInt();
			    fieldId = dis.readInt();
			    valueObjectId = dis.readInt();
			    classId = dis.readInt();
			    assert this.fieldNameToIdMapper.contains(fieldId) : "Field identifier "
				    + fieldId + " undefined.";
			    assert this.classNameToIdMapper.contains(classId.intValue()) : "Class identifier "
				    + classId + " undefined.";
			    className = this.classNameToIdMapper
				    .getObject(classId);
			    handleFieldReadObjectEvent(threadId, objectId,
				    this.fieldNameToIdMapper.getObject(fieldId),
				    valueObjectId, className);
			    break;
			// An unknown tag means the stream can no longer be decoded; the IOException skips
			// handleTraceEnd and leaves readTrace after the finally block closes the file.
			default:
			    throw new IOException("Illegal event id " + eventId
				    + " read.");
			}
		    }
		    // Counts both purge and thread records; the count only drives the progress check.
		    eventsRead++;
		}
	    } catch (EOFException eof) {
		handleTraceEnd();
	    }
	} finally {
	    // closeQuietly swallows any error from close, so a close failure never hides the exception
	    // that ended reading.
	    if (fileStream != null) {
		IOUtils.closeQuietly(fileStream);
	    }
	}
    }

    /**
     * Return hooks get no method id; an override that needs the returning method can look at the
     * thread's stack through getActiveMethod.
     */
    protected void handleVoidReturnedEvent(Integer threadId) {
	// Nothing to do.
    }

    protected void handleDoubleReturnedEvent(Integer threadId,
	    double returnedValue) {
	// Nothing to do.
    }

    protected void handleFloatReturnedEvent(Integer threadId,
	    float returnedValue) {
	// Nothing to do.
    }

    protected void handleLongReturnedEvent(Integer threadId, long returnedValue) {
	// Nothing to do.
    }

    protected void handleIntegerReturnedEvent(Integer threadId,
	    int returnedValue) {
	// Nothing to do.
    }

    /**
     * Parameter hooks receive the parameter id exactly as read from the record.
     */
    protected void handleByteParameterPassedEvent(Integer threadId,
	    int parameterId, byte value) {
	// Nothing to do.
    }

    protected void handleShortParameterPassedEvent(Integer threadId,
	    int parameterId, short value) {
	// Nothing to do.
    }

    protected void handleCharParameterPassedEvent(Integer threadId,
	    int parameterId, char value) {
	// Nothing to do.
    }

    protected void handleIntParameterPassedEvent(Integer threadId,
	    int parameterId, int value) {
	// Nothing to do.
    }

    protected void handleLongParameterPassedEvent(Integer threadId,
	    int parameterId, long value) {
	// Nothing to do.
    }

    protected void handleFloatParameterPassedEvent(Integer threadId,
	    int parameterId, float value) {
	// Nothing to do.
    }

    protected void handleDoubleParameterPassedEvent(Integer threadId,
	    int parameterId, double value) {
	// Nothing to do.
    }

    protected void handleBooleanParameterPassedEvent(Integer threadId,
	    int parameterId, boolean value) {
	// Nothing to do.
    }

    /**
     * Purge hooks get no thread id, because purge records carry none.
     */
    protected void handlePurgeEvent(Integer objectId) {
	// Nothing to do.
    }

    /**
     * For object array reads, value is the id of the element read and className is the name
     * resolved from the record's class id, null for IDENTIFIER_NULL.
     */
    protected void handleArrayReadObjectEvent(Integer threadId,
	    Integer arrayId, int index, int value, String className) {
	// Nothing to do.
    }

    protected void handleArrayReadDoubleEvent(Integer threadId,
	    Integer arrayId, int index, double value) {
	// Nothing to do.
    }

    protected void handleArrayReadFloatEvent(Integer threadId,
	    Integer arrayId, int index, float value) {
	// Nothing to do.
    }

    protected void handleArrayReadLongEvent(Integer threadId, Integer arrayId,
	    int index, long value) {
	// Nothing to do.
    }

    protected void handleArrayReadIntEvent(Integer threadId, Integer arrayId,
	    int index, int value) {
	// Nothing to do.
    }

    protected void handleArrayReadCharEvent(Integer threadId, Integer arrayId,
	    int index, char value) {
	// Nothing to do.
    }

    protected void handleArrayReadShortEvent(Integer threadId,
	    Integer arrayId, int index, short value) {
	// Nothing to do.
    }

    protected void handleArrayReadByteEvent(Integer threadId, Integer arrayId,
	    int index, byte value) {
	// Nothing to do.
    }

    /**
     * Field-read hooks receive the field already resolved to a FieldIdentifier; objectId can be
     * tested with isStaticIdentifier and isNull.
     */
    protected void handleFieldReadCharEvent(Integer threadId,
	    Integer objectId, FieldIdentifier fieldIdentifier, char value) {
	// Nothing to do.
    }

    protected void handleFieldReadObjectEvent(Integer threadId,
	    Integer objectId, FieldIdentifier fieldIdentifier, int valueObjectId,
	    String className) {
	// Nothing to do.
    }

    protected void handleFieldReadDoubleEvent(Integer threadId,
	    Integer objectId, FieldIdentifier fieldIdentifier, double value) {
	// Nothing to do.
    }

    protected void handleFieldReadFloatEvent(Integer threadId,
	    Integer objectId, FieldIdentifier fieldIdentifier, float value) {
	// Nothing to do.
    }

    protected void handleFieldReadLongEvent(Integer threadId, Integer objectId,
	    FieldIdentifier fieldIdentifier, long value) {
	// Nothing to do.
    }

    protected void handleFieldReadIntEvent(Integer threadId, Integer objectId,
	    FieldIdentifier fieldIdentifier, int value) {
	// Nothing to do.
    }

    protected void handleFieldReadShortEvent(Integer threadId,
	    Integer objectId, FieldIdentifier fieldIdentifier, short value) {
	// Nothing to do.
    }

    protected void handleFieldReadByteEvent(Integer threadId, Integer objectId,
	    FieldIdentifier fieldIdentifier, byte value) {
	// Nothing to do.
    }

    protected void handleFieldReadBooleanEvent(Integer threadId,
	    Integer objectId, FieldIdentifier fieldIdentifier, boolean value) {
	// Nothing to do.
    }

    /**
     * Records which object was stored at a store site in the method on top of the thread's stack.
     * A second store at the same site in the same invocation replaces the first. The thread must
     * already have an open method: with no stack for the thread, get returns null and the call
     * throws NullPointerException; with an empty stack, peek throws EmptyStackException.
     */
    protected void handleAStore(Integer threadId, Integer objectId,
	    int storeSiteId) {
	this.threadIdToStoredObjectsSetMap.get(threadId).peek().put(
		storeSiteId, objectId);

    }

    /**
     * For object array writes, value is the id of the element written and className the resolved
     * class name.
     */
    protected void handleArrayWriteObjectEvent(Integer threadId,
	    Integer arrayId, int index, int value, String className) {
	// Nothing to do.

    }

    protected void handleArrayWriteDoubleEvent(Integer threadId,
	    Integer arrayId, int index, double value) {
	// Nothing to do.

    }

    protected void handleArrayWriteFloatEvent(Integer threadId,
	    Integer arrayId, int index, float value) {
	// Nothing to do.

    }

    protected void handleArrayWriteLongEvent(Integer threadId, Integer arrayId,
	    int index, long value) {
	// Nothing to do.

    }

    protected void handleArrayWriteIntEvent(Integer threadId, Integer arrayId,
	    int index, int value) {
	// Nothing to do.

    }

    protected void handleArrayWriteCharEvent(Integer threadId, Integer arrayId,
	    int index, char value) {
	// Nothing to do.

    }

    protected void handleArrayWriteShortEvent(Integer threadId,
	    Integer arrayId, int index, short value) {
	// Nothing to do.

    }

    protected void handleArrayWriteByteEvent(Integer threadId, Integer arrayId,
	    int index, byte value) {
	// Nothing to do.

    }

    /**
     * newArrayId is the id of the created array; typeDesc is passed on exactly as read.
     */
    protected void handleArrayCreatedEvent(Integer threadId, int newArrayId,
	    String typeDesc) {
	// Nothing to do.
    }

    /**
     * returnedObjectId is the raw int from the record, so it may equal ID_NULL.
     */
    protected void handleObjectReturnedEvent(Integer threadId,
	    int returnedObjectId) {
	// Nothing to do.
    }

    /**
     * newSiteId is the allocation site id read after the class id.
     */
    protected void handleObjectCreatedEvent(Integer threadId,
	    Integer newObjectId, String className, int newSiteId) {
	// Nothing to do.
    }

    protected void handleObjectParameterPassedEvent(Integer threadId,
	    int parameterId, int value) {
	// Nothing to do.
    }

    /**
     * value is the id of the object written into the field and valueObjectClassName its resolved
     * class name.
     */
    protected void handleFieldWriteObjectEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, int value,
	    String valueObjectClassName) {
	// Nothing to do.

    }

    protected void handleFieldWriteDoubleEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, double value) {
	// Nothing to do.

    }

    protected void handleFieldWriteFloatEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, float value) {
	// Nothing to do.

    }

    protected void handleFieldWriteLongEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, long value) {
	// Nothing to do.

    }

    protected void handleFieldWriteIntEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, int value) {
	// Nothing to do.

    }

    protected void handleFieldWriteCharEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, char value) {
	// Nothing to do.

    }

    protected void handleFieldWriteShortEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, short value) {
	// Nothing to do.

    }

    protected void handleFieldWriteByteEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier, byte value) {
	// Nothing to do.

    }

    protected void handleFieldWriteBooleanEvent(Integer threadId,
	    Integer targetObjectId, FieldIdentifier fieldIdentifier,
	    boolean value) {
	// Nothing to do.

    }

    /**
     * Overwrites any earlier id for the thread and nothing here removes it, so a later method
     * start on this thread with no new call-site record gets the same call-site id again.
     */
    protected void handleCallSiteIdEvent(Integer threadId, Integer callSiteId) {
	this.threadIdToCallSiteMap.put(threadId, callSiteId);

    }

    /**
     * Finalize records carry the finalized object's id.
     */
    protected void handleFinalizedEvent(Integer threadId, Integer objectid) {
	// Do nothing.
    }

    /**
     * Ends the method on top of the thread's call stack by passing its own identifier to
     * handleMethodEndEvent, so the stack-mismatch assertion there cannot fail and the store-site
     * map is popped as usual. The exception class name is not used here. With no stack for the
     * thread this throws NullPointerException, and with an empty stack CallStack's peek decides
     * what happens.
     */
    protected void handleExceptionalMethodEndEvent(Integer threadId,
	    String exceptionClassName) {
	/*
	 * Ends the method that is on top of the thread's call stack.
	 */
	handleMethodEndEvent(threadId, this.threadIdToCallStackMap.get(threadId)
		.peek().getIdentifier());
    }

    /**
     * Undoes handleMethodStartEvent: pops one entry from the thread's call stack and one map from
     * its store-site stack, so both stacks stay the same depth.
     */
    protected void handleMethodEndEvent(Integer threadId,
	    MethodIdentifier methodIdentifier) {
	CallStack callStack = this.threadIdToCallStackMap.get(threadId);
	// Only checked with assertions enabled; otherwise an empty stack reaches pop and CallStack
	// decides what happens.
	assert callStack.size() > 0 : "Empty call stack at end of method "
		+ methodIdentifier.toString();
	// The popped entry is compared by mapper id, not by object, so two equal identifiers
	// registered under one id count as a match.
	InvokedMethod expectedIdentifier = callStack.pop();
	int expectedMethodId = this.methodNameToIdMapper
		.getId(expectedIdentifier.getIdentifier());
	// A mismatch only shows up with assertions enabled; without them the wrong entry stays popped
	// and the trace continues.
	assert expectedMethodId == this.methodNameToIdMapper
		.getId(methodIdentifier) : "Stack mismatch. Active method according to stack: "
		+ expectedIdentifier + " . Expected method: " + methodIdentifier;
	// Discards the store-site map of the ending method; any overriding subclass that skips this
	// lets the stacks drift apart and handleAStore write into the caller's map.
	this.threadIdToStoredObjectsSetMap.get(threadId).pop();
    }

    /**
     * Pushes a new entry for the invoked method and a fresh, empty store-site map, creating both
     * per-thread stacks the first time a thread is seen.
     */
    protected void handleMethodStartEvent(Integer threadId,
	    MethodIdentifier methodIdentifier, int thisObjectId) {
	CallStack callStack = getOrCreateMethodStackForThread(threadId);
	InvokedMethod invokedMethod = new InvokedMethod(methodIdentifier,
		thisObjectId);
	// Attaches the last call-site id seen on this thread, if any; without one the call site stays
	// as InvokedMethod sets it by default.
	if (this.threadIdToCallSiteMap.containsKey(threadId)) {
	    invokedMethod.setCallSiteId(this.threadIdToCallSiteMap
		    .get(threadId));
	}
	callStack.push(invokedMethod);
	// Pushed after the call stack entry so the store-site stack has the same depth as the call
	// stack.
	Stack<HashMap<Integer, Integer>> storedObjectsStack = getOrCreateStoredObjectsStackForThread(threadId);
	storedObjectsStack.add(new HashMap<Integer, Integer>());
    }

    /**
     * Parses the descriptor into a FieldIdentifier and binds it to the file's field id; field
     * records must come before any record that uses that id.
     */
    protected void handleFieldNameEvent(int fieldId, String fieldDescriptor) {
	FieldIdentifier identifier = FieldIdentifier
		.parseIdentifierFromString(fieldDescriptor);
	// The duplicate check is on the parsed identifier, so the same field announced twice under
	// different ids trips it when assertions are on.
	assert !this.fieldNameToIdMapper.contains(identifier) : "Duplicate identifier for field "
		+ fieldDescriptor + " .";
	this.fieldNameToIdMapper.put(fieldId, identifier);
    }

    /**
     * Unlike the field and method checks, the duplicate check here is on the id, so two ids naming
     * the same class are accepted. Class id IDENTIFIER_NULL is already taken by the constructor.
     */
    protected void handleClassNameEvent(Integer classId, String className) {
	assert !this.classNameToIdMapper.contains(classId.intValue()) : "Duplicate identifier for class "
		+ className + " .";
	this.classNameToIdMapper.put(classId, className);
    }

    /**
     * Parses the descriptor into a MethodIdentifier and binds it to the file's method id;
     * handleMethodEndEvent later maps identifiers back to ids through this mapper.
     */
    protected void handleMethodNameEvent(int methodId, String methodDescriptor) {
	MethodIdentifier identifier = MethodIdentifier
		.parseFromIdentifier(methodDescriptor);
	assert !this.methodNameToIdMapper.contains(identifier) : "Duplicate identifier for method "
		+ methodDescriptor + " .";
	this.methodNameToIdMapper.put(methodId, identifier);
    }

    /**
     * Lazily creates and registers the call stack for a thread, so later lookups for that thread
     * return the same instance.
     */
    protected CallStack getOrCreateMethodStackForThread(Integer threadId) {
	CallStack result = this.threadIdToCallStackMap.get(threadId);
	if (result == null) {
	    result = new CallStack(threadId);
	    this.threadIdToCallStackMap.put(threadId, result);
	}
	return result;
    }

    /**
     * Same lazy pattern as getOrCreateMethodStackForThread, for the per-thread stack of store-site
     * maps.
     */
    protected Stack<HashMap<Integer, Integer>> getOrCreateStoredObjectsStackForThread(
	    Integer threadId) {
	Stack<HashMap<Integer, Integer>> result = this.threadIdToStoredObjectsSetMap
		.get(threadId);
	if (result == null) {
	    result = new Stack<HashMap<Integer, Integer>>();
	    this.threadIdToStoredObjectsSetMap.put(threadId, result);
	}
	return result;
    }

    /**
     * Compares by value against ID_STATIC (-2); a null argument throws NullPointerException.
     */
    public static boolean isStaticIdentifier(Integer objectId) {
	return objectId.equals(ID_STATIC);
    }

    /**
     * Returns true for a Java null and for ID_NULL (-3); every other id, including ID_STATIC,
     * gives false.
     */
    public static boolean isNull(Integer objectId) {
	if (objectId != null && objectId != ID_NULL) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Return the active method at the given thread that is in the current
     * call stack.
     * 
     * @param threadId
     *            The thread from which to get the invoked method stack.
     * @return The active method or null if there's no such method.
     */
    protected InvokedMethod getActiveMethod(Integer threadId) {
	// Uses the creating lookup, so asking about a thread that has not started a method registers
	// an empty stack for it and returns null.
	CallStack callStack = getOrCreateMethodStackForThread(threadId);
	if (callStack.size() > 0) {
	    return callStack.peek();
	} else {
	    return null;
	}
    }

    /**
     * Returns the caller of the currently active method. If no such method
     * exists then return null.
     * 
     * @param threadId
     *            The thread id of the stack to use.
     * @return The stack element of the caller of the active method or null if
     *         no such method exists.
     */
    protected InvokedMethod getCallerOfActiveMethod(Integer threadId) {
	CallStack callStack = getOrCreateMethodStackForThread(threadId);
	// A caller exists only when at least two methods are on the stack.
	if (callStack.size() > 1) {
	    // Reads index size - 2 of the list returned by getCallStack; with three entries that is
	    // index 1.
	    return callStack.getCallStack().get(callStack.size() - 2);
	} else {
	    return null;
	}
    }

    /**
     * Empty hook run once before the first record is read; its IOException leaves readTrace after
     * the file is closed.
     */
    protected void handleTraceStart() throws IOException {

    }

    /**
     * Empty hook run only when the stream reaches end of file, not when reading stops on an
     * illegal tag or another I/O error.
     */
    protected void handleTraceEnd() throws IOException {

    }

}

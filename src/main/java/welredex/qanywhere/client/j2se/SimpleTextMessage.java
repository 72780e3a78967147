package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QATextMessage;

/**
 * TextMessage implementation.
 */
class SimpleTextMessage extends SimpleMessage implements QATextMessage {

	/**
	 * Once set, every later readText call returns null until the body is reset or cleared.
	 */
	private boolean _readAllText = false;

	/**
	 * Text is built here while writing; reset() in content mode 1 moves it into _readOnlyText for
	 * reading.
	 */
	private StringBuffer _writeOnlyText;
	private String _readOnlyText;

	public SimpleTextMessage(String addr, RepositoryManagerBase mgrBase) throws QAExceptionImpl { 
		super(addr, mgrBase);
		clearBody();
	}

	/**
	 * Clears out the message contents.
	 *
	 * @exception QAException
	 */
	public void clearBody() throws QAExceptionImpl {
		super.clearBody();
		_readOnlyText = null;
		_writeOnlyText = null;
		_readAllText = false;
	}

	/**
	 * Returns message content as a String (non-streamed).
	 *
	 * @return message content
	 * @exception QAException
	 */
	public String getText() throws QAExceptionImpl {		
		// content can be null, trying to be consistent with getContent() in SimpleMessage
		if (!getInternalInMemory()) {
			return null;
		} else if (_readOnlyText != null) {
			return _readOnlyText;
		} else if (_writeOnlyText != null) {
			return _writeOnlyText.toString();
		} else {
			return null;
		}
	}

	/**
	 * Sets message content as a String (non-streamed).
	 *
	 * @param The content
	 * @exception QAException
	 */
	public void setText(String text) throws QAExceptionImpl {
		// all previous content cleared if 'text' is null
		checkIsWriteable();
		// A null text clears all content; otherwise earlier content is replaced, not appended to.
		_writeOnlyText = (text == null) ? null : new StringBuffer(text);
	}

	/**
	 * Writes text (streamed).
	 * Writes the text (stream it) into the contents buffer.
	 * @param to be added to message contents
	 * @exception QAException
	 */
	public void writeText(String text) throws QAExceptionImpl {
		checkIsWriteable();

		// A null text is ignored and leaves the content unchanged.
		if (text == null) {
			return;
		}
		if (_writeOnlyText == null) {
			_writeOnlyText = new StringBuffer(text);
		} else {
			_writeOnlyText.append(text);
		}
	}

	/**
	 * Writes text (streamed).
	 * Writes the text (stream it) into the contents buffer.
	 * @param another message text
	 * @param number of chars (bytes) to write
	 * @exception QAException
	 */
	public void writeText(String text, int length) throws QAExceptionImpl {
		checkIsWriteable();

		if (text == null) {
			return;
		}
		if (_writeOnlyText == null) {
			_writeOnlyText = new StringBuffer(text.substring(0,length));
		} else {
			_writeOnlyText.append(text.substring(0,length));
		}
	}
	
	/**
	 * Writes text (streamed).
	 * Writes the text (stream it) into the contents buffer.
	 * @param another message text
	 * @param offset into text for start of write
	 * @param number of chars (bytes) to write
	 * @exception QAException
	 */
	public void writeText(String text, int offset, int length) throws QAExceptionImpl {
		checkIsWriteable();
		// A range running past the end of text is ignored and nothing is appended.
		if (text == null || offset+length > text.length()) {
			return;
		}
		if (_writeOnlyText == null) {
			_writeOnlyText = new StringBuffer(text.substring(offset,offset+length));
		} else {
			_writeOnlyText.append(text.substring(offset,offset+length));
		}
	}

	/**
	 * <p>Reads content of the message.</p>
	 *
	 * @return message text
	 * @exception QAException
	 */
	public String readText(int size) throws QAExceptionImpl {
		byte buffer[] = null;
		StringBuffer text = new StringBuffer();
		int remaining, numBytes;
		String chunk = "";

		// A non-readable message may still be read when it holds text written but not yet reset.
		if(size < 0) throw new IllegalArgumentException(String.valueOf(size));

		try {
			checkIsReadable();
		} catch(QAExceptionImpl qe) {
			if(_writeOnlyText == null) {
				return null;
			} else {
				// just continue if this is only ok because we have _writeOnlyText
			}
		}

		// A zero length marks the end on the first read, giving "" once and null on later calls.
		if(_readAllText) return null;
		if(size == 0) return "";
		if(getTextLength() == 0) {
			_readAllText = true;
			return "";
		}

		if(!getInternalInMemory()) {

			// read in chunks
			long maxSize = 1024*1024L;
			if (mgrBase.getProperty("MAX_IN_MEMORY_MESSAGE_SIZE") != null) {
				maxSize = Long.parseLong(mgrBase.getProperty("MAX_IN_MEMORY_MESSAGE_SIZE"));
				// An odd limit is rounded up to even, for example 1001 becomes 1002.
				maxSize += maxSize % 2L;
			}
			long readIndexTemp = readIndex;
			
			for(;;) {
				// A status above 20 stops the read with null.
				Integer status = (Integer)props.get("ias_Status");
				if(status != null && status>20) return null;
				// Four UTF-8 bytes per requested char always cover size chars, capped at maxSize.
				int readSize = (4L*size)<maxSize?(4*size):(int)maxSize;
				buffer = new byte[readSize];
				numBytes = (int)readContent(buffer);
				if(numBytes <= 0) break; 			// we got everything!!
				// A UTF-8 character cut at the end of a full chunk is read again with the next one.
				int lead = numBytes - 1;
				while(lead > 0 && lead > numBytes - 4 && (buffer[lead] & 0xC0) == 0x80) lead--;
				int need = (buffer[lead] & 0xE0) == 0xC0 ? 2 : (buffer[lead] & 0xF0) == 0xE0 ? 3
						: (buffer[lead] & 0xF8) == 0xF0 ? 4 : 1;
				if(numBytes == readSize && lead > 0 && lead + need > numBytes) {
					readIndex -= numBytes - lead;
					numBytes = lead;
				}

				remaining = size-text.length();		// return remaining sized amount

				try {
					chunk = new String(buffer, 0, numBytes, "UTF-8");
				} catch(java.io.UnsupportedEncodingException ue) {
				}
				chunk = firstChars(chunk, remaining);
				text = text.append(chunk);

				if(text.length() >= size) break;
			}
			// readIndex is set from the saved start plus the bytes of the text returned, so bytes
			// read beyond the cut text are read again next call.
			try {
				readIndex = readIndexTemp + text.toString().getBytes("UTF-8").length;
			} catch(java.io.UnsupportedEncodingException ue) {}
		} else {
			if (_readOnlyText == null) return null;

			try {
				buffer = _readOnlyText.getBytes("UTF-8");
			} catch(java.io.UnsupportedEncodingException ue) {
			}
			// For example, size 3 over "héllo" reads up to 12 bytes, keeps "hél" and advances
			// readIndex by 4.
			numBytes = size*4L<(buffer.length-readIndex)?(size*4):(int)(buffer.length-readIndex);
			try {
				chunk = new String(buffer, (int)readIndex, numBytes, "UTF-8");
			} catch(java.io.UnsupportedEncodingException ue) {
			}
			chunk = firstChars(chunk, size);
			text = text.append(chunk);
			try {
				readIndex +=  text.toString().getBytes("UTF-8").length;
			} catch(java.io.UnsupportedEncodingException ue) {}

		}
		// An empty result is returned as null.
		return text.toString().equals("")?null:text.toString();
	}

	/**
	 * The first size chars of text, or all of it when shorter; a surrogate pair (a character
	 * outside the BMP) at the cut is kept whole, so one more char may come back.
	 */
	private static String firstChars(String text, int size) {
		int end = size<text.length()?size:text.length();
		if(end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end-1))) end++;
		return text.substring(0,end);
	}

	/**
	 * Similar to clearBody(), but rather than clearing all the content, resets to zero
	 * to start for either a read() operation or to append more content in the case
	 * of a TextStream.
	 *
	 * @exception QAException
	 */
	public void reset() throws QAExceptionImpl {
		if (getContentMode() == 1) {
		   // _readOnlyText can be null, like _writeOnlyText, so handling accordingly
			_readOnlyText = (_writeOnlyText == null) ? null : _writeOnlyText.toString();
			_writeOnlyText = null;
			// The size becomes -1 when no text was written.
			setInternalContentSize((_readOnlyText == null) ? -1 : _readOnlyText.length());
		}
		_readAllText = false;
		super.reset();
	}

	/**
	 * Gets the total text length.
	 * @return message text length
	 * @exception QAException
	 */
	public long getTextLength() throws QAExceptionImpl {
	   // In content mode 1 the length follows the write buffer, with -1 when nothing was written.
	   if (getContentMode() == 1) {
	   		// _readOnlyText is null by default, so tracking _writeOnlyText instead
		   return (_writeOnlyText == null) ? -1 : _writeOnlyText.length();
	   } else {
		   return getInternalContentSize();
	   }
	}

}//SimpleTextMessage

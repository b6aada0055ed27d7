package com.obmevel.net;

import com.obmevel.util.net.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paquet de données échangé par un JxSocket : un entête suivi
 * des données, éventuellement compressées.
 */
public class JxSocketDataChunk
{
	//Description de l'entête
	/*
	   Field       Bits  Description
	   ----------------------
	    Type        4    type de donnée
	    UsedFields  4    champs optionnels présents (userFlags, userID)
	    DataSize    16   longueur de la donnée
	    UserFlags   8    si FIELD_USER_FLAG est utilisé
	    UserID      16   si FIELD_USER_ID est utilisé
	    ZipSize     16   longueur de la donnée compressée (si compressée)

		les données...	
	 */

	public static final int DATA_MAX_SIZE = (2 << 13) - 1;
	/**
	 * DATA_MAX_SIZE is (2<<13)-1 = 16383, which fits the 2-byte DataSize field.
	 */
	public static final int HEADER_MAX_SIZE = 100;

	//user flags ( getUserFlags(),setUserFlags() )
	public static final int FIELD_USER_FLAG = 1;
	//user ID
	public static final int FIELD_USER_ID = 1 << 1;

	/**
	 * Types are packed into the high nibble of the first byte, so they must stay within 0-15.
	 */
	static final int TYPE_HEARTBEAT = 0;
	static final int TYPE_PLAIN_DATA = 1;
	static final int TYPE_COMPRESSED_DATA = 2;
	static final int TYPE_ENDOFSTREAM = 3;

	//Attributs propres
	private int type = TYPE_PLAIN_DATA;
	private int dataSize = 0;
	private int zipSize = 0;
	private int usedFields = 0;
	private int userFlags = 0;
	private int userID = 0;
	private byte[] dataBuffer = null;
	private int dataOffset = 0;

	/** Constructor for JxSocketDataChunk. */
	public JxSocketDataChunk()
	{
		this(DATA_MAX_SIZE);
	}

	/**
	 * Constructor for JxSocketDataChunk.
	 * @param dataMaxSize
	 */
	public JxSocketDataChunk(int dataMaxSize)
	{
		// This fixes the capacity for copy-mode setData and for read(). Larger sizes throw.
		dataBuffer = new byte[dataMaxSize];
	}

	public byte[] getDataBuffer()
	{
		return dataBuffer;
	}

	public void setData(byte[] bufferData)
	{
		setData(bufferData, 0, bufferData.length, true);
	}

	/**
	 * Sets the data packet to use for writing to the socket.
	 * @param bufferData
	 * @param dataOffset
	 * @param bufferSize
	 * @param bufferCopy
	 */
	public void setData(
		byte[] bufferData,
		int dataOffset,
		int bufferSize,
		boolean bufferCopy)
	{
		setDataSize(bufferSize);

		//Copie dans le buffer interne,
		//ou pointe directement sur le buffer fourni
		if (bufferCopy)
		{
			System.arraycopy(bufferData, dataOffset, dataBuffer, 0, bufferSize);
			setDataOffset(0);
		}
		else
		{
			// No copy is made here. The chunk now shares the caller's array, so later changes to
			// that array are sent as they are.
			dataBuffer = bufferData;
			setDataOffset(dataOffset);
		}
	}

	/**
	 * Sets the type of the data to be written or read.
	 *
	 * <p>Type is one of the predefined values
	 * TYPE_xxx :
	 * <ul>
	 * <li>HEARTBEAT</li>
	 * <li>PLAIN_DATA</li>
	 * <li>COMPRESSED_DATA</li>
	 * <li>ENDOFSTREAM</li>
	 * </ul>
	 * </p>
	 *
	 * @param type the type
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isHeartBeat()
	{
		return (type == TYPE_HEARTBEAT);
	}

	/** Détermine si le type de ce chunk correspond à une donnée ou pas.*/
	public boolean isData()
	{
		// Heartbeat and end-of-stream chunks are not data. They are never compressed, counted or
		// kept for replay.
		return ((type == TYPE_PLAIN_DATA) || (type == TYPE_COMPRESSED_DATA));
	}

	public boolean isCompressed()
	{
		return (type == TYPE_COMPRESSED_DATA);
	}

	/**
	 * Sets the dataSize.
	 * @param dataSize The dataSize to set
	 */
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Returns the dataSize.
	 * @return int
	 */
	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Sets the size of the compressed data.
	 * @param zipSize The zipSize to set
	 */
	public void setZipSize(int zipSize)
	{
		this.zipSize = zipSize;
	}

	/**
	 * Returns the zipSize.
	 * @return int
	 */
	public int getZipSize()
	{
		return zipSize;
	}

	/**
	 * Sets the dataOffset.
	 * @param dataOffset The dataOffset to set
	 */
	private void setDataOffset(int dataOffset)
	{
		this.dataOffset = dataOffset;
	}

	/**
	 * Returns the dataOffset.
	 * @return int
	 */
	public int getDataOffset()
	{
		return dataOffset;
	}

	public void setUsedFields(int usedFields)
	{
		this.usedFields = usedFields;
	}

	/**
	 * Returns the usedFields.
	 * @return int
	 */
	public int getUsedFields()
	{
		return usedFields;
	}

	/**
	 * Tells whether the specified field is used in the data object or not.
	 * @param fieldValue
	 * @return boolean
	 */
	public boolean isFieldUsed(int fieldValue)
	{
		// This is true only when every bit of fieldValue is set. A fieldValue of 0 is always true.
		return (usedFields & fieldValue) == fieldValue;
	}

	/**
	 * Sets the attached user flags.
	 * @param dataInfo The flags to set
	 */
	public void setUserFlags(int dataInfo)
	{
		this.userFlags = dataInfo;
	}

	/**
	 * Returns the attached user flags.
	 * @return int
	 */
	public int getUserFlags()
	{
		return userFlags;
	}

	public static boolean isFlagSet(int intFlags, int intMask)
	{
		return ((intFlags & intMask) == intMask);
	}

	/**
	 * Sets the user ID.
	 * @param userID The user ID to set
	 */
	public void setUserID(int userID)
	{
		this.userID = userID;
	}

	/**
	 * Returns the user ID.
	 * @return int
	 */
	public int getUserID()
	{
		return userID;
	}

	/**
	 * Writes a data packet into the specified output stream.
	 * The data itself is only written if its size is greater than 0.
	 *
	 * @param os the OutputStream to write the packet to.
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException
	{
		//Ecriture du type et des champs utilisés réunis en 1 seul octet (nibbles)
		//Permet les valeurs 0-15
		//HHHH : type
		//LLLL : champs utilisés
		int iFirstByte = ((((type << 4) & 0xf0) | (usedFields & 0x0f))) & 0xff;
		// Type and used fields share one byte. Type 2 with fields 3 gives 0x23. Bits above the 4th
		// are dropped from each value.
		os.write(iFirstByte);

		//Taille de la donnée
		StreamUtil.writeInteger(os, dataSize, 2);

		//user flags sur 1 octet
		if (isFieldUsed(FIELD_USER_FLAG))
			os.write(userFlags);

		//user ID sur 2 octets
		if (isFieldUsed(FIELD_USER_ID))
			StreamUtil.writeInteger(os, userID, 2);

		//Si donnée compressée, indique la taille
		if (getType() == TYPE_COMPRESSED_DATA)
			StreamUtil.writeInteger(os, getZipSize(), 2);

		//Ecriture de la data si besoin (length > 0)
		int iDataLen = getDataSize();
		// A compressed chunk sends zipSize bytes from offset 0, where compress() places them. The
		// field order of this header must match read() exactly.
		if (iDataLen > 0)
		{
			if (getType() == TYPE_COMPRESSED_DATA)
				os.write(dataBuffer, 0, getZipSize());
			else
				os.write(dataBuffer, dataOffset, iDataLen);
		}

		os.flush();
	}

	/**
	 * Reads a data packet from the specified input stream.
	 * @param is
	 * @throws IOException
	 */
	public void read(InputStream is) throws IOException
	{
		//Lecture du type et des champs utilisés réunis en 1 seul octet (nibbles)
		//HHHH : type
		//LLLL : champs utilisés
		int iFirstByte = is.read();
		// At end of stream, read() returns -1, which decodes here as type 15 with every field
		// flagged instead of throwing.
		setType((iFirstByte >> 4) & 0x0f);
		setUsedFields((iFirstByte & 0x0f));

		//Data length est sur 16 bits
		setDataSize((int) StreamUtil.readInteger(is, 2));

		// Absent optional fields are reset to 0 so that a reused chunk does not keep values from
		// the previous packet.
		if (isFieldUsed(FIELD_USER_FLAG))
			setUserFlags(is.read());
		else
			setUserFlags(0);

		if (isFieldUsed(FIELD_USER_ID))
			setUserID((int) StreamUtil.readInteger(is, 2));
		else
			setUserID(0);

		//Si compression, récupère la taille compressée
		if (getType() == TYPE_COMPRESSED_DATA)
			setZipSize((int) StreamUtil.readInteger(is, 2));
		else
			setZipSize(0);

		//Lit la donnée dans le buffer si size > 0
		int iDataLen = getDataSize();
		// When dataSize is 0, no payload is read, even for a compressed type. This mirrors
		// write().
		if (iDataLen > 0)
		{
			if (getType() == TYPE_COMPRESSED_DATA)
			{
				int iZipLen = getZipSize();
				// Sizes taken from the stream are bounded by the buffer before anything is read
				// into it.
				if (iZipLen < 0 || iZipLen > dataBuffer.length)
					throw new IOException("Invalid compressed data size: " + iZipLen);
				StreamUtil.readFully(is, dataBuffer, 0, iZipLen);
			}
			else
			{
				if (iDataLen > dataBuffer.length)
					throw new IOException("Invalid data size: " + iDataLen);
				StreamUtil.readFully(is, dataBuffer, 0, iDataLen);
			}
		}
	}

	/**
	 * Copies the inputChunk specified into this chunk:
	 * header fields, then the getDataSize() bytes of its data.
	 *
	 * @param inputChunk the data chunk to use as input
	 */
	public void copy(JxSocketDataChunk inputChunk)
	{
		//Copie les champs
		setType(inputChunk.getType());
		// dataOffset is not copied, and the data always lands at offset 0 of this buffer.
		setUsedFields(inputChunk.getUsedFields());
		setDataSize(inputChunk.getDataSize());
		setZipSize(inputChunk.getZipSize());
		setUserFlags(inputChunk.getUserFlags());
		setUserID(inputChunk.getUserID());

		//Copie le byte[]
		int iDataLen = inputChunk.getDataSize();
		// For a compressed chunk, dataSize is the uncompressed length. Copying that many bytes
		// from the front therefore always covers the zipSize compressed bytes. The destination
		// must be at least dataSize long.
		if (iDataLen > 0)
		{
			byte[] src = inputChunk.getDataBuffer();
			byte[] dst = this.dataBuffer;

			System.arraycopy(src, inputChunk.getDataOffset(), dst, 0, iDataLen);
		}
	}

	/**
	 * Affiche les informations de ce chunk.
	 * @param sTitre
	 */
	public void print(String sTitre)
	{
		String sPrefixe = "JxSocketData >> ";
		System.out.println();
		System.out.println(sPrefixe + sTitre);
		System.out.println(sPrefixe + "Type       : " + getType());
		System.out.println(sPrefixe + "UsedFields : " + getUsedFields());
		System.out.println(sPrefixe + "DataSize   : " + getDataSize());
		System.out.println(sPrefixe + "ZipSize    : " + getZipSize());
		System.out.println();
	}
}

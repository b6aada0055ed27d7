package com.obmevel.net;

import com.obmevel.util.IntegerUtils;
import com.obmevel.util.io.ByteArrayInputStreamEx;
import com.obmevel.util.io.ByteArrayOutputStreamEx;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Buffer d'écriture et de lecture des paquets d'un JxSocket :
 * compression / décompression des données et conservation
 * des derniers paquets envoyés pour pouvoir les renvoyer.
 */
public class JxSocketDataBuffer
{
	private JxLogger logger = new JxLogger(this);

	//Nombre de derniers paquets de données envoyés conservés
	public static final int MAX_RECOVERABLE_DATA_COUNT = 20;

	/**
	 * Ring of the last MAX_RECOVERABLE_DATA_COUNT sent data packets. Every slot is allocated up
	 * front in the constructor, so copy() always has a buffer to write into.
	 */
	private JxSocketDataChunk[] chunks = new JxSocketDataChunk[MAX_RECOVERABLE_DATA_COUNT];

	private int dataSentCount = 0;
	private int dataRecvCount = 0;

	private JxSocket socket = null;

	/**
	 * Constructor for JxSocketDataBuffer.
	 */
	public JxSocketDataBuffer()
	{
		for (int i = 0; i < chunks.length; i++)
			chunks[i] = new JxSocketDataChunk();

		initBuffers();
	}

	public void setSocket(JxSocket o)
	{
		socket = o;
	}
	public JxSocket getSocket()
	{
		return socket;
	}

	/**
	 * Retourne MAX_RECOVERABLE_DATA_COUNT.
	 * @return int
	 */
	public int getMaxRecoverableDataCount()
	{
		return MAX_RECOVERABLE_DATA_COUNT;
	}

	/**
	 * Returns the dataSentCount.
	 * @return int
	 */
	public int getDataSentCount()
	{
		return dataSentCount;
	}

	/**
	 * Returns the dataRecvCount.
	 * @return int
	 */
	public int getDataRecvCount()
	{
		return dataRecvCount;
	}

	/**
	 * Retourne l'index correspondant à un numéro de donnée envoyée
	 * dans le tableau chunks[].
	 * @param i
	 * @return int
	 */
	private int chunkIndex(int i)
	{
		// Maps a sent-packet number to its ring slot. With 20 slots, packets 19, 20 and 21 go to
		// slots 19, 0 and 1.
		return i % MAX_RECOVERABLE_DATA_COUNT;
	}

	/**
	 * Writes again the last iLostCount sent data packets
	 * to the specified output stream, oldest first.
	 * @param os
	 * @param iLostCount
	 * @throws IOException
	 */
	public synchronized void writeLostData(OutputStream os, int iLostCount) throws IOException
	{
		System.out.println();
				
		//L'index de départ est DataCount - lostCount + 1,
		// et l'index de fin correspond à DataCount
		for (int i = iLostCount - 1; i >= 0; i--)
		{
			// Replays packets dataSentCount-(iLostCount-1) through dataSentCount. For example,
			// with dataSentCount 45 and iLostCount 3, packets 43, 44 and 45 are sent from slots 3,
			// 4 and 5. Only the last 20 packets are kept, so iLostCount must not exceed that or
			// the number of packets sent.
			int j = chunkIndex(dataSentCount - i);
			chunks[j].write(os);
		}
	}

	public void writeData(OutputStream os, JxSocketDataChunk chunk) throws IOException
	{
		writeData(os, chunk, false);
	}
	
	/**
	 * Writes the specified data packet into the specified output stream.
	 * If packet is the type heartbeat, no compression is done.
	 * Data packets are kept in the send buffer 'chunks[]'.
	 * @param os
	 * @param chunk
	 * @param bCompress
	 * @throws IOException
	 */
	public synchronized void writeData(
		OutputStream os,
		JxSocketDataChunk chunk,
		boolean bCompress)
		throws IOException
	{
		// A reused data chunk is first set back to plain with zipSize 0, so a type or zip size
		// left over from an earlier compressed send cannot leak into this one. Heartbeat and
		// end-of-stream types are left unchanged.
		if (chunk.isData())
			chunk.setType(JxSocketDataChunk.TYPE_PLAIN_DATA);
		chunk.setZipSize(0);

		//Compresse si ce n'est pas un heartbeat
		if (chunk.isData() && bCompress)
			compress(chunk);

		// The packet is written before it is recorded. If write throws, the counter does not move
		// and the packet is not kept for replay.
		chunk.write(os);

		//Enregistre la donnée
		if (chunk.isData())
		{
			// The counter is bumped before indexing, so the first data packet goes to slot 1. What
			// is stored is the compressed form, so a replay sends the same bytes as the original
			// send.
			dataSentCount++;
			int i = chunkIndex(dataSentCount);
			chunks[i].copy(chunk);
		}
	}

	public void readData(InputStream is, JxSocketDataChunk chunk)
		throws IOException
	{
		chunk.read(is);

		if (chunk.isData())
		{
			dataRecvCount++;
			decompress(chunk);
		}
	}

	/**
	 * Resets the buffer counters.
	 */
	public synchronized void reset()
	{
		dataSentCount = 0;
		dataRecvCount = 0;
	}
	
	/**
	 * Data of ZIP_MIN_SIZE bytes or fewer is always sent uncompressed.
	 */
	public static final int ZIP_MIN_SIZE = 50;
	private ByteArrayOutputStreamEx compressOutput = null;
	private ByteArrayInputStreamEx decompressInput = null;
	private byte[] readBuffer = null;	
	private void initBuffers()
	{
		readBuffer = new byte[JxSocketDataChunk.DATA_MAX_SIZE];
		compressOutput = new ByteArrayOutputStreamEx(18021);
		decompressInput = new ByteArrayInputStreamEx();
	}
	
	private void compress(JxSocketDataChunk chunk)
		throws IOException
	{
		if (! chunk.isData())
			return;
			
		byte[] src = chunk.getDataBuffer();
		final int iSrcSize = chunk.getDataSize();
		final int iSrcOffset = chunk.getDataOffset();
		
		if (iSrcSize > ZIP_MIN_SIZE)
		{
			ByteArrayOutputStreamEx target = compressOutput;
			target.reset();
			GZIPOutputStream zOut = new GZIPOutputStream(target);
			zOut.write(src, iSrcOffset, iSrcSize);
			zOut.flush();
			zOut.finish();
			zOut.close();
			
			//Ne garde la version compressée que si elle est assez petite
			int iTargetSize = target.size();	
			// The compressed form is kept only if it saves more than 10 bytes. A 200-byte payload
			// must compress to 189 bytes or fewer.
			if (iTargetSize < iSrcSize - 10)
			{
				src = target.getInternalBuffer();
				chunk.setType(JxSocketDataChunk.TYPE_COMPRESSED_DATA);
				// With copy set to true, the bytes move into the chunk's own buffer, so
				// compressOutput can be reused on the next call.
				chunk.setData(src, 0, iTargetSize, true);
				chunk.setZipSize(iTargetSize);
				// This must come after setData, which sets dataSize to the compressed length.
				// dataSize has to carry the original length, because the receiver uses it to size
				// the decompression.
				chunk.setDataSize(iSrcSize);
			}
		}	
	}

	private void decompress(JxSocketDataChunk chunk)
		throws IOException
	{		
		if (chunk.getType() != JxSocketDataChunk.TYPE_COMPRESSED_DATA)
			return;
		
		final int iExpectedSize = chunk.getDataSize();
		final int iZipSize = chunk.getZipSize();

		// Both sizes come from the stream. They are checked before any byte is inflated into
		// readBuffer.
		if (iExpectedSize < 0 || iExpectedSize > readBuffer.length)
			throw new IOException("Invalid data size: " + iExpectedSize);
		if (iZipSize < 0 || iZipSize > chunk.getDataBuffer().length)
			throw new IOException("Invalid compressed data size: " + iZipSize);
		
		ByteArrayInputStreamEx source = decompressInput;
		source.setInternalBuffer(chunk.getDataBuffer(), 0, iZipSize);
		source.reset();
		GZIPInputStream zIn = new GZIPInputStream(source);
		
		byte[] target = readBuffer;
		StreamUtil.readFully(zIn, target, 0, iExpectedSize);
		// The result is copied out because readBuffer is shared by every decompress call.
		chunk.setData(target, 0, iExpectedSize, true);
		chunk.setType(JxSocketDataChunk.TYPE_PLAIN_DATA);
	}


	public static void main(String[] args)
	{
		JxSocketDataBuffer module = new JxSocketDataBuffer();

		for (int i = 0; i < 100; i++)
		{
			System
				.out
				.println(IntegerUtils.toString(i, 3)
					+ " > "
					+ module.chunkIndex(i));
		}
	}

}

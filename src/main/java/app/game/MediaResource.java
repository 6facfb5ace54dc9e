/*
 * Wraps an encoded resource byte array and decodes it on demand into an LCDUI image, a Bitmap tile
 * set, or an MMAPI player for WAV or MIDI audio. Each decoder reads a fresh stream over the same
 * array, so calls are independent and can be repeated. Any failure is logged and null is returned.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MediaResource {
	private byte[] data;
	private int memSize;
	private short refCount;
	
	/**
	 * Only data and memSize are kept; refCount starts at zero and is only reported by toString.
	 */
	MediaResource(byte[] data, byte type, int memSize) throws Exception{
		this.data = data;
		this.memSize = memSize;
		refCount = 0;
	}
	
	public Image toImage(){
		DataInputStream ds = null;
		Image image = null;
		
		try{
			ds = new DataInputStream(new ByteArrayInputStream(data));
			image = Image.createImage(ds);
			ds.close();
			ds = null;
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		return image;
	}
	
	public Bitmap toTileSet(){
		DataInputStream ds = null;
		Bitmap tileSet = null;
		
		try{
			ds = new DataInputStream(new ByteArrayInputStream(data));
			tileSet = Bitmap.load(ds);
			ds.close();
			ds = null;
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		return tileSet;
	}
	
	public Player createWavPlayer(){
		DataInputStream ds = null;
		Player player = null;
		
		try{
			ds = new DataInputStream(new ByteArrayInputStream(data));
			// The content type is passed explicitly, not detected from the data.
			player = Manager.createPlayer(ds, "audio/x-wav");
			ds.close();
			ds = null;
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		return player;
	}
	
	public Player createMidiPlayer(){
		DataInputStream ds = null;
		Player player = null;
		
		try{
			ds = new DataInputStream(new ByteArrayInputStream(data));
			player = Manager.createPlayer(ds, "audio/midi");
			ds.close();
			ds = null;
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		return player;
	}
	
	public byte[] getData(){
		return data;
	}

	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append('[');
		buffer.append("refCount=");
		buffer.append(refCount);
		buffer.append(", buffer=");
		// This appends the array's default identity string, not its bytes.
		buffer.append(data);
		buffer.append(", memSize=");
		buffer.append(memSize);
		buffer.append(']');
		return buffer.toString();
	}
}

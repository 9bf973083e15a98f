package org.galvilio.clients;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;

/**
 * Saves a username and encrypted password hash to disk in the AppData home folder.
 *
 */
public class RememberDetails 
{
	private static final Logger logger = Logger.getLogger (RememberDetails.class);
			
	private static final String fileName = "userinfo"; //$NON-NLS-1$
	
	private static final String path = System.getenv("APPDATA") + "\\Axon\\"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final SecretKey key = generateKey(); //Generates key to be used in encoding/decoding for text file for i.e. saving password
	
	private static final String passPhrase = ""; //$NON-NLS-1$
	
	private static final File detailsFile = new File( path + fileName ); //$NON-NLS-1$
	
	private static String username = ""; //$NON-NLS-1$
	
	private static String password = ""; //$NON-NLS-1$
	
	private static int passwordLength = 0;
	
	//End of static variables
	
	public RememberDetails() 
	{
		if( !detailsFile.exists() )	return;

		loadDetails();
	}
	
	/**
	 * Generates a key for DES encoding, essentially a secret key saved as a static variable for scrambling and
	 * unscrambling the password text file.
	 * 
	 * @return encoding key in DES format
	 */
	private static final SecretKey generateKey()
	{
		byte[] key = "".getBytes();
		
		try 
		{
			DESKeySpec keyspec = new DESKeySpec(key);
			SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES"); //$NON-NLS-1$
			return keyfactory.generateSecret(keyspec);
			
		} 
		catch (InvalidKeyException e) 
		{
			logger.error("Error with key for encrypting details: " + e.getMessage()); //$NON-NLS-1$
		}
		catch (InvalidKeySpecException e) 
		{
			logger.error("Error with key for encrypting details: " + e.getMessage()); //$NON-NLS-1$
		}
		catch (NoSuchAlgorithmException e) 
		{
			logger.error("Cannot find DES algorithm: " + e.getMessage()); //$NON-NLS-1$
		}
		
		return null;
	}

	/**
	 * Retrieves saved username
	 * @return username
	 */
	public String getUsername()
	{
		return username; 
	}

	/**
	 * Returns fake password, consisting of spaces the length of the "real" / hashed password (for user has no practical content but allows 
	 * password field to have correct length and GUI to have a nicer appearance.
	 * @return fake password (of correct lengths)
	 */
	public String getFakePassword()
	{
		StringBuilder stringBuff = new StringBuilder();
		
		for( int counter = 0; counter < passwordLength; counter++ )
		{
			stringBuff.append(" "); //$NON-NLS-1$
		}

		return stringBuff.toString();
	}
	
	/**
	 * Retrieves saved password - Gives the password hash
	 * @return Hash of password
	 */
	public char[] getPasswordHash()
	{
		return password.toCharArray();
	}

	/**
	 * Checks that both a username/password are saved in the text file
	 * @return boolean true if details were fully saved
	 */
	public boolean areSavedAlready()
	{
		if( detailsFile.exists() )
		{
			loadDetails();
			if( username.equals("") && password.equals("") ) //$NON-NLS-1$ //$NON-NLS-2$
			{
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * "Unscrambles" the text, i.e. retrieves the original message from the DES-encoded
	 * version and reverses the obfuscation that placed <<<<return>>>> where "\n" should be.
	 * @param scrambledText Text that has been scrambled
	 * @return plaintext version of scrambledText
	 */
	private String unScramble(String scrambledText)
	{
		scrambledText = scrambledText.replaceAll("<<<<return>>>>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		scrambledText = scrambledText.replaceAll("<<<<return1>>>>", "\r"); //$NON-NLS-1$ //$NON-NLS-2$
		
		try
		{
			Cipher des = Cipher.getInstance("DES"); //$NON-NLS-1$

			des.init(Cipher.DECRYPT_MODE,key);
			
			Base64.Decoder decoder = Base64.getMimeDecoder();
			
			// Decode base64 to get bytes
            byte[] decrypted = des.doFinal(decoder.decode(scrambledText));

            return new String(decrypted, "UTF8"); //Return string //$NON-NLS-1$
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error("Cannot find DES algorithm: " + e.getMessage()); //$NON-NLS-1$
		} 
		catch (NoSuchPaddingException e) 
		{
			logger.error(e.getMessage());
		} 
		catch (IOException e) 
		{
			logger.error(e.getMessage());
		}
		catch (InvalidKeyException e) 
		{
			logger.error(""+e.getMessage()); //$NON-NLS-1$
		} 
		catch (IllegalBlockSizeException e) 
		{
			logger.error(e.getMessage());
		} 
		catch (BadPaddingException e) 
		{
			logger.error(e.getMessage());
		}
		
		return ""; //$NON-NLS-1$
	}
	
	public boolean savePasswordOnly( char[] hashedPassword, int passwordLength )
	{
		if( !areSavedAlready() )
		{
			return false;
		}
		
		saveDetailsHash( username, hashedPassword, passwordLength );
		
		return true;
	}
	
	/**
	 * "Scrambles" a line of plaintext by obfuscating line breaks and using DES-encoding.
	 * @param text Plaintext which is to be scrambled
	 * @return scrambled version that can be stored
	 */
	private String scramble(String text)
	{
		try
		{
			Cipher des = Cipher.getInstance("DES"); //$NON-NLS-1$

			des.init(Cipher.ENCRYPT_MODE,key);
			
			byte[] utf8 = text.getBytes("UTF8"); //$NON-NLS-1$

			// Encrypt
            byte[] enc = des.doFinal(utf8);

            // Encode bytes to base64 to get a string, replace any line breaks
    		Base64.Encoder encoder = Base64.getMimeEncoder();
            
    		String scrambledText = encoder.encodeToString(enc);
    		scrambledText = scrambledText.replaceAll("\n", "<<<<return>>>>"); //$NON-NLS-1$ //$NON-NLS-2$
    		scrambledText = scrambledText.replaceAll("\r", "<<<<return1>>>>"); //$NON-NLS-1$ //$NON-NLS-2$
            return scrambledText;
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error("Cannot find DES algorithm: " + e.getMessage()); //$NON-NLS-1$
		} 
		catch (NoSuchPaddingException e) 
		{
			logger.error(e.getMessage());
		} 
		catch (IOException e) 
		{
			logger.error(e.getMessage());
		}
		catch (InvalidKeyException e) 
		{
			logger.error(""+e.getMessage()); //$NON-NLS-1$
		} 
		catch (IllegalBlockSizeException e) 
		{
			logger.error(e.getMessage());
		} 
		catch (BadPaddingException e) 
		{
			logger.error(e.getMessage());
		}
		
		return ""; //$NON-NLS-1$
	}
	
	protected void onRemeberPasswordDeSelect() 
	{
		forgetDetails();
	}
	
	public void saveDetails( String username, char[] readablePassword )
	{
		/* Don't save a password if it's just the fakePassword */
		if (new String(readablePassword).equals(getFakePassword()))
			return;
		
		char[] hpassword = null;
		try
		{
			hpassword = Utils.hash( readablePassword );
		}
		catch( Exception e )
		{
			logger.error( e );
		}
		
		saveDetailsHash( username, hpassword, readablePassword.length );
	}
	
	public void saveDetailsHash( String username, char[] hash, int passLength )
	{
		try
		{
			new File(path).mkdirs();
			
			File file = new File(path + fileName);
			file.delete();
			file.createNewFile();
			
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(scramble(username));
			out.newLine();
			out.write(scramble(new String(hash)));
			out.newLine();
			out.write(scramble(Integer.toString(passLength)));
			out.flush();
			out.close();
		}
		catch (IOException e) 
		{
			logger.error("Can't write details file: " + e.getMessage()); //$NON-NLS-1$
		}
		catch( Exception e )
		{
			logger.error("Cannot hash password: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	private void loadDetails()
	{
		try 
		{
			BufferedReader in  = new BufferedReader( new FileReader(detailsFile));
			
			username = unScramble(in.readLine());
			password = unScramble(in.readLine());
			
			String temp = unScramble(in.readLine());
			
			passwordLength = Integer.parseInt(temp);
			
			in.close();
		}
		catch (FileNotFoundException e) 
		{
			username = ""; //$NON-NLS-1$
			password = ""; //$NON-NLS-1$
			
			detailsFile.delete();
			
			logger.error("Can't read details file: " + e.getMessage()); //$NON-NLS-1$
		}
		catch (IOException e) 
		{
			username = ""; //$NON-NLS-1$
			password = ""; //$NON-NLS-1$
			
			detailsFile.delete();
			
			logger.error("Can't read details file: " + e.getMessage()); //$NON-NLS-1$
		}
		catch( Exception e )
		{
			username = ""; //$NON-NLS-1$
			password = ""; //$NON-NLS-1$
			
			detailsFile.delete();
			
			logger.error("Can't read details file: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	public void forgetDetails()
	{
		detailsFile.delete();
	}
	
	public static RememberDetails getInstanceOf()
	{
		return new RememberDetails();
	}
}

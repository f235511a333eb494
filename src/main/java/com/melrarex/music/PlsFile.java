package com.melrarex.music;

import com.melrarex.utils.LavaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a PLS playlist: INI-style lines FileN=, TitleN=, LengthN= and NumberOfEntries= under a
 * [playlist] section; keys are matched ignoring case, lines may end in CRLF. Entries are ordered
 * by N.
 */
class PlsFile implements PlayListFile
{
   private static final Pattern ENTRY_KEY = Pattern.compile("(file|title|length)(\\d{1,9})");

   private final File m_file;
   private final PlayList m_play_list = new PlayList();
   private final StringBuilder m_errors = new StringBuilder();

   public
   PlsFile(File file)
   {
      m_file = file;
   }

   @Override
   public PlayList
   play_list()
   {
      return m_play_list;
   }

   @Override
   public void
   parse()
   {
      m_play_list.m_entries.clear();
      m_errors.setLength(0);

      String text;
      try
      {
         text = LavaUtils.readStream(new FileInputStream(m_file));
      }
      catch(IOException e)
      {
         error("cannot read " + m_file + ": " + e.getMessage());
         return;
      }

      if(text.startsWith("\uFEFF"))
         text = text.substring(1); // byte order mark
      TreeMap<Integer, PlayListEntry> entries = new TreeMap<Integer, PlayListEntry>();
      String[] lines = text.split("\r\n|\r|\n");
      for(int i = 0; i < lines.length; i++)
      {
         String line = lines[i].trim();
         if(line.isEmpty() || line.startsWith(";") || line.startsWith("#") || line.startsWith("["))
            continue;
         int eq = line.indexOf('=');
         if(eq <= 0)
         {
            error("line " + (i + 1) + ": not key=value: " + line);
            continue;
         }
         String key = line.substring(0, eq).trim().toLowerCase();
         String value = line.substring(eq + 1).trim();

         Matcher m = ENTRY_KEY.matcher(key);
         if(!m.matches())
            continue; // NumberOfEntries=, Version= and other keys
         String field = m.group(1);
         int n = Integer.parseInt(m.group(2));
         PlayListEntry entry = entries.get(n);
         if(entry == null)
         {
            entry = new PlayListEntry();
            entries.put(n, entry);
         }
         if(field.equals("file"))
            entry.m_url_string = value;
         else if(field.equals("title"))
            entry.m_title = value;
         else
            entry.m_length = number(value, i);
      }

      for(Map.Entry<Integer, PlayListEntry> e : entries.entrySet())
      {
         if(e.getValue().m_url_string == null || e.getValue().m_url_string.isEmpty())
            error("entry " + e.getKey() + " has no File" + e.getKey());
         else
            m_play_list.m_entries.add(e.getValue());
      }
      // NumberOfEntries is not enforced: a reply cut short still has a usable File1.
      if(m_play_list.m_entries.isEmpty())
         error("no entries in " + m_file);
   }

   /**
    * The literal "" when the last parse found no fault (callers compare with ==), else the
    * faults, one a line.
    */
   @Override
   public String
   errors()
   {
      if(m_errors.length() == 0)
         return "";
      return m_errors.toString();
   }

   private int
   number(String s, int line)
   {
      try
      {
         return Integer.parseInt(s.trim());
      }
      catch(NumberFormatException e)
      {
         error("line " + (line + 1) + ": not a number: " + s);
         return -1;
      }
   }

   private void
   error(String message)
   {
      if(m_errors.length() > 0)
         m_errors.append('\n');
      m_errors.append(message);
   }
}

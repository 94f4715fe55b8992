package eu.pelviria.praxis.common;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * This class abstract the execution of a system command independently of the underlying
 * operating system.
 */
public class SystemExecution
{
   protected static enum STATUS { UNSET , STARTED, CANCELLED };
   
   
   /** A delegate is an object that will have the opportunity to tweak the execution
    * of the process before it is started. */
   static public class Delegate
   {
      /** This method will be called just before the command will be executed.
       * Inherit and override to tweak environment of the execution.
       * By default, does not alter the command. */
      public String[] prepareForExecution( String[] command_array , Map<String,String> environment )
      {return command_array;}
   }
   
   
   
   
   
   
   
   
   protected static final Delegate defaultDelegate = new Delegate();
   protected static Delegate delegate = defaultDelegate;
   
   protected volatile STATUS execute_status = STATUS.UNSET;
   protected String[] cmd_array;
   protected String[] stdin;
   protected volatile Process process;
   protected Writer stdout, stderr;
   protected File working_directory;
   
   
   public SystemExecution( String command_line , File working_directory )
   {
      if(command_line==null)
         throw new NullPointerException();
      if(command_line.equals(""))
         throw new IllegalArgumentException();
      
      // Split in words
      StringTokenizer st = new StringTokenizer(command_line);
      cmd_array = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens())
         cmd_array[i++] = st.nextToken();
      
      this.working_directory = working_directory;
   }
   
   
   
   public SystemExecution( String[] command_array , String[] stdin , File working_directory )
   {
      if(command_array==null)
         throw new NullPointerException("Parameter command_array cannot be null");
      if(command_array.length==0)
         throw new IllegalArgumentException("Parameter command_array cannot be null");
      this.cmd_array = command_array;
      this.stdin = stdin;
      this.working_directory = working_directory;
   }
   
   
   /**
    * Passing null restores the default delegate, which leaves the command unchanged.
    */
   public static void       setDelegate( Delegate delegate ) { if(delegate==null) SystemExecution.delegate = defaultDelegate;
                                                               else SystemExecution.delegate = delegate;}
   public static Delegate   getDelegate()                    { return delegate; }
   
   
   
   
   
   public int execute( Writer stdout , long stdout_limit ,
                       Writer stderr , long stderr_limit )
      throws InterruptedException
   {
      // Uses whichever static delegate is set at the time of the call.
      return execute(stdout,stdout_limit,stderr,stderr_limit,getDelegate());
   }
   
   
   
   
   
   /** Execute the system command line.
    * @param stdout On contains the standard output. Each time some data is received, it
    * is written to this stream.
    * @param stdout_limit Limit applied when reading the stdout
    * @param stderr On contains the error output. Each time some data is received, it
    * is written to this stream.
    * @param stderr_limit Limit applied when reading the stderr
    */
   public int execute( Writer stdout , long stdout_limit ,
                       Writer stderr , long stderr_limit ,
                       Delegate delegate )
      throws InterruptedException, IllegalStateException
   {
      Map<String,String> environment = new HashMap<String,String>(System.getenv());
      if(delegate!=null)
         cmd_array = delegate.prepareForExecution(cmd_array,environment);
      
      // envp stays null for an empty map; Runtime.exec then makes the child inherit this process's
      // environment.
      String envp[] = null;
      if(environment.size()>0)
      {
         envp = new String[environment.size()];
         int idx=0;
         for(String key:environment.keySet())
         {
            envp[idx] = key+"="+environment.get(key);
            idx++;
         }
      }

      // Only one run is allowed: a cancel() that arrives first makes this return -1 without
      // starting anything, and a second call throws (or returns -1 too, once exec() failed). The
      // environment is built beforehand, so the delegate runs even when the run is then skipped.
      synchronized(this)
      {
         if(execute_status==STATUS.CANCELLED)
            return -1;
         else if(execute_status==STATUS.STARTED)
            throw new IllegalStateException("Cannot execute() twice");
         else
            execute_status = STATUS.STARTED;
      }
      
      
      this.stdout = stdout;
      this.stderr = stderr;

      try
      {
         process = Runtime.getRuntime().exec( cmd_array , envp , working_directory );
      }
      catch (IOException e)
      {

         Log.log.log(Level.WARNING,"exec() throw IOException",e);
         // Nothing runs: a cancel() then has no process to wait for
         execute_status = STATUS.CANCELLED;
         return -1;
      }
      
      Log.log.finest("Process started, now process.waitFor()");
      
      // Both output streams are drained on their own threads before stdin is written or waitFor()
      // is called, so the child does not block on a full pipe.
      final StreamGobbler sg_stdout = new StreamGobbler(process.getInputStream(),stdout);
      final StreamGobbler sg_stderr = new StreamGobbler(process.getErrorStream(),stderr);
      
      sg_stdout.setLimit(stdout_limit);
      sg_stderr.setLimit(stderr_limit);
      sg_stdout.start();
      sg_stderr.start();

      int exitValue;
      try
      {
         // Send stdin if needed
         if(stdin!=null)
            for (String str:stdin)
               process.getOutputStream().write(str.getBytes("UTF-8"));
         
         // Close stdin to signal end of file
         process.getOutputStream().close();

         exitValue = process.waitFor();
      }

      catch (InterruptedException exc)
      {
         // The child is killed before the interrupt propagates, so it never outlives this call.
         process.destroy();
         throw exc;
      }
      catch (IOException exc)
      {
         process.destroy();
         throw new RuntimeException(exc);
      }
      finally
      {
         // Joining the gobblers guarantees the writers hold all output before returning. An
         // interrupt during the join is ignored.
         try { sg_stdout.join(); } catch (InterruptedException ignored) {}
         try { sg_stderr.join(); } catch (InterruptedException ignored) {}
         try { process.getInputStream().close() ; } catch (IOException ignored) {}
         try { process.getErrorStream().close() ; } catch (IOException ignored) {}
      }

      Log.log.finest("Process finished. Exit value: "+exitValue);
      
      return exitValue;
   }
   
   
   /**
    * Forcibly destroys the process.
    */
   public void destroy()
   {
      // Valid only once execute() has created the process.
      if(process==null)
         throw new IllegalStateException("Cannot destroy a process that has not been executed yet!");
      process.destroy();
   }
   
   
   /** Can be called by another thread to cancel the execution of the issued command.
    */
   public void cancel()
   {
      synchronized(this)
      {
         if(execute_status==STATUS.CANCELLED)
            return;
         else if(execute_status==STATUS.UNSET)
         {
            execute_status = STATUS.CANCELLED;
            return;
         }
      }
    
      // We wait until the command has been issued (if execute status was "STARTED"), unless it
      // failed to start
      while(process==null && execute_status==STATUS.STARTED)
         try { Thread.sleep(10); } catch (InterruptedException e) {}
      if(process!=null)
         process.destroy();
   }



   public Writer getStdout() {
      return stdout;
   }



   public Writer getStderr() {
      return stderr;
   }


   
   
   
}

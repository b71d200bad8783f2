package com.sysalix.skunkworks.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/** <p><code>RuleMachine</code> is a state machine that acts as a rule interpreter. 
 * The call back functions for entering and leaving a node are combined with the call-backs in the RuleNode.</p> 
 * <p>When a node is entered, its children are queued to be entered in turn
 * while the node itself remains on the stack. 
 * On the way back its post-traversal is called.</p>
 * 
<p>Each machine owns its own stack and command queue, which allows for multiple machines
 * to exist at the same time.</p>

*/
public class RuleMachine { 
	/**
	 * RECOURSEIN enters a node and queues its children; POP runs the node's post-traversal.
	 */
	public enum TraverseMode {
		TRAVERSE_RECOURSEIN, TRAVERSE_POP }
	
   // Queue which TraverseCommands get prepended to, and whose order
   // determines which command gets executed next.
   private final LinkedList<TraverseCommand> mAsyncCommandsQueue = new LinkedList<TraverseCommand>();
  private final RuleNode mRootRuleNode;
  
  // The stack on which nodes that have started execution, but are not
  // done, are placed on for the time of their execution.
  private final Stack<RuleNode> mExecutionStack = new Stack<RuleNode>();

   private MachineStatusClient mMachineStatusClient = null;
   
 /**
  * A client to whom we report the status of this state machine.
  *
  */
 public interface MachineStatusClient
 {
     public void ruleMachineStopped(boolean anError);
     public void ruleMachineStarted();
 }

 private boolean mIsRunning = false;
 private boolean mVerboseLogging = false;


 public RuleNode getRootNode()
 {
     return mRootRuleNode;
 }
  /**
   * Used to determine to which machine each node belongs.
   */
  private class RootRuleNode extends RuleNode
  {
      public RootRuleNode(RuleMachine machine)
      {
          // A null parent keeps the root out of any children list; it is the only node whose
          // machine is set directly.
          super(null);
          mMachine = machine;
      }
  }

  public RuleMachine() {
    	mRootRuleNode =  new RootRuleNode(this);
    }
 
  public void setMachineStatusClient(MachineStatusClient client)
  {
      mMachineStatusClient = client;
  }

  public void start() {
	  if( !mExecutionStack.isEmpty() || mIsRunning ) {
		  Logger.error("API: AsyncMachine already running");
	  } else {
		  // Starts by entering the root node; the whole run stays synchronous for as long as the
		  // nodes report back at once.
		  callRule(mRootRuleNode);
	  }
  }
  
  public void setVerboseLogging(boolean useVerboseLogging) {
	  mVerboseLogging = useVerboseLogging;
  }

  public boolean getIsRunning()
  {
      return mIsRunning;
  }
  /** 
   * A queued traversal step: the mode and the node it applies to. */
  private class TraverseCommand {
	  TraverseMode mode;
	  RuleNode node; 
  }

  
  /** 
   * Put a command at the front of the queue. */
  private void prependTraverseCommand(TraverseMode mode, RuleNode node) {
    TraverseCommand tc = new TraverseCommand();
    tc.mode = mode;
    tc.node = node;
    mAsyncCommandsQueue.addFirst(tc);
  }
  
  /** Take the first command out of the list and execute it.
   * In this case, the command we execute will always be 
   * either a recourse-in, or a pop command.
   **/
  private void nextTraverseCommand() {
    if( mAsyncCommandsQueue.isEmpty() ) {
        Logger.error("API: empty queue");
    } else {
      TraverseCommand cmd = mAsyncCommandsQueue.removeFirst();
      RuleNode node = cmd.node;
      switch( cmd.mode ) {
        case TRAVERSE_RECOURSEIN: {          
          // the pop is queued first, so it runs after all children
          prependTraverseCommand(TraverseMode.TRAVERSE_POP, node);
          // queue the children ahead of it, in order
          if( node.hasChildren() ) {
            List<RuleNode> list = node.getChildren();            
            // Going in reverse while prepending keeps the children in their original order at the
            // front of the queue.
            for( int i = list.size() -1; i >= 0 ; i-- ) {
              RuleNode n = list.get(i);
              prependTraverseCommand(TraverseMode.TRAVERSE_RECOURSEIN, n);
            }
          }
          // The node is pushed before onPreTraversal, because that callback may report back at
          // once and nodePreTraversed checks the stack top.
          mExecutionStack.push(node);
          verboseLog("  <Pre>", node);
          node.onPreTraversal();
          break; 
        }
        case TRAVERSE_POP: {
          verboseLog(" <Post>", node);
          node.onPostTraversal();
          break; 
        }
        default: break;
      } 
    }
  }
  
  void callRule(RuleNode node) {
    if( node == null ) {
        Logger.error("API: node=null");
    } else {
      prependTraverseCommand(TraverseMode.TRAVERSE_RECOURSEIN, node);
      // Only the first call starts the machine. Later calls made while it is running just queue
      // the node, to be entered next once the current node hands control back.
      if( !mIsRunning ) {          
          mIsRunning = true;
          if (mMachineStatusClient != null) mMachineStatusClient.ruleMachineStarted();          
        nextTraverseCommand();
      }
    }
  }
  
  void nodePreTraversed(RuleNode node) {
    verboseLog(" </pre>", node);
    // The queue cannot be empty here, because entering a node always queues its POP.
    if( mExecutionStack.size() < 1 || node != mExecutionStack.peek() || 
           mAsyncCommandsQueue.size() < 1) {
        Logger.error("API: calling nodePreTraversed on the non-top node");
    } else 
    nextTraverseCommand();
 
}

  void nodePostTraversed(RuleNode node) {
    verboseLog("</post>", node);
    if( mExecutionStack.size() < 1 || node != mExecutionStack.peek() ) {
      new Exception("API: calling nodePostTraversed on the non-top node ["+mExecutionStack.size()+"]").printStackTrace();
      stopped(true);
    } else {
      mExecutionStack.pop();
      // The machine stops only when the queue is empty after a pop. A stack that is not empty at
      // that point counts as an error.
      if( mAsyncCommandsQueue.isEmpty() ) {
          boolean anError = !mExecutionStack.isEmpty();
          if (anError) Logger.error("API: finished with a non-zero stack");
          stopped(anError); 
      } else {
        nextTraverseCommand();
      }
    }
  }
  
  private void stopped(boolean anError)
  {
      // Clears all state so start() can run again, including after an error.
      mIsRunning = false;
      // just in case
      mExecutionStack.clear();
      mAsyncCommandsQueue.clear();      

      if (mMachineStatusClient != null) mMachineStatusClient.ruleMachineStopped(anError);
  }
   
  ////////////////////////////////////////////////////////////////
  //
  // diagnostics
  //
  
  private void verboseLog(String msg, Object obj) {
    if( mVerboseLogging ) {
      String logmsg = "AsyncMachine: " + msg + 
          " class: " + obj.getClass().getName()+
          " [stack "+mExecutionStack.size() + "]"; 
      Logger.error(logmsg);
    }
  }



}

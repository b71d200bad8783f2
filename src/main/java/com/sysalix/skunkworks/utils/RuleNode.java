package com.sysalix.skunkworks.utils;

import java.util.ArrayList;

public abstract class RuleNode{
   private final RuleNode mParent;
   private ArrayList<RuleNode> mChildren;
   protected RuleMachine mMachine;

   /**
    * The child registers itself with the parent during construction, so children keep the order in
    * which they were constructed.
    */
   public RuleNode( RuleNode parent)
   {
      mParent = parent;
      if (mParent != null)
      {
         parent.appendChild(this);
      }
   }

   /** callback for pre; by default reports it to the machine right away. */
   protected void onPreTraversal() { notifyPreTraversed(); }
   
   /** callback for post; by default reports it to the machine right away. */
   protected void onPostTraversal() { notifyPostTraversed();  }
   
   /** report pre event to the machine. */
   protected void notifyPreTraversed() {

	   try {
		   // Failures, including a node that cannot reach any machine, are printed and swallowed,
		   // and the machine is not notified.
		   getMachine().nodePreTraversed(this);
	   } catch( Exception e) { e.printStackTrace(); }
   }
   
   /** report post event to the machine */
   protected void notifyPostTraversed() {
	   try {
		   getMachine().nodePostTraversed(this);
	   } catch( Exception e) { e.printStackTrace(); }
   } 
   
   /** issue the new call against the parent machine. */
   protected void asyncRecourse(RuleNode calledNode) {
	   try {
		   getMachine().callRule(calledNode);
	   } catch( Exception e) { e.printStackTrace(); }
   }
   
   boolean hasChildren() {
      return mChildren != null && !mChildren.isEmpty();
   }
   
   /** Function to actually retrieve the stored reference. */
   ArrayList<RuleNode> getChildren() { return mChildren; }
   
   private void appendChild(RuleNode node) {
      if( mChildren == null ) mChildren = new ArrayList<RuleNode>();
      // A duplicate is rejected with a log entry, so a node is never listed twice as a child.
      if( mChildren.contains(node) ) {
    	  Logger.error("API: Node "+node+" already present");
      } else mChildren.add(node);
   }
   
   /** Resolves the machine through the parent chain and caches it. */
   private RuleMachine getMachine() throws Exception
   {
      // The first successful lookup caches the machine, so later calls do not walk the parent
      // chain again.
      if (mMachine == null)
      {
          if (mParent != null)
          {
              mMachine = mParent.getMachine();
          }

          if (mMachine == null)
          {
              // Reached when the chain ends without a root that has a machine, so callers print
              // this and carry on.
              throw new Exception("Node is not in a valid hieracy when calling get");
          }
      }

      return mMachine;
   }
} // RuleNode

// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.module.standard.builtin.branchmerge;

import org.dorvitor.urii.ISpace;

/** a space that joins others; no module here makes one */
public abstract class BranchMergeSpace implements ISpace
{
}

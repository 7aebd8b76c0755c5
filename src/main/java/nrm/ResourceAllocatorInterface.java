/*
 * Remote-callable contract for path lookup and starting the periodic allocator.
 */
package nrm;

import nris.Path;

import rrmi.Interface;

import tjm.TransferJob;

@Interface
public interface ResourceAllocatorInterface {
	public Path findPath(TransferJob nt);

	public void startAllocator();
}

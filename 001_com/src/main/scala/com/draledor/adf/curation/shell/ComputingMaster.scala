/**
  * This shell reads command line parameters and starts the node as specified in them.
  * ComputingMaster starts a master node, ComputingWorker starts a worker node.
  */
package com.draledor.adf.curation.shell

import com.draledor.adf.curation
import com.draledor.adf.curation.CurationUtils
import com.draledor.adf.curation.grid.ComputingParam

object ComputingMaster {

  /**
    * @param args command line parameters
    */
  def main(args: Array[String]): Unit = {
    val param = CurationUtils.parseCommandLine(args, classOf[ComputingParam])
    // Master and worker read the same ComputingParam and differ only in which ComputingNode start
    // method they call, with seed nodes in the second parameter list.
    if (param.seedNods.isEmpty) curation.grid.ComputingNode.startMasterNode(param.port, param.jmxPort, param.htmlPort, param.host)()
    else curation.grid.ComputingNode.startMasterNode(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)
  }
}

object ComputingWorker {

  /**
    * @param args command line parameters
    */
  def main(args: Array[String]): Unit = {
    val param = CurationUtils.parseCommandLine(args, classOf[ComputingParam])
    curation.grid.ComputingNode.startWorker(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)
  }
}

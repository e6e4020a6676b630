// the example page's script

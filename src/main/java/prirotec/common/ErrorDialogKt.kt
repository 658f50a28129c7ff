package prirotec.common
